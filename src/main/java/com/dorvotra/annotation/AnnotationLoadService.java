/*
 * Scans every class under one package, from directories or jars, for a configured set of
 * annotations and records, per annotation name, the classes, public methods and declared fields
 * that carry it. init must run after both setters: it loads the annotation types, asks the class
 * loader for each resource of the package, and feeds each class name found to fillMap, which fills
 * annotationMap. The find methods then read that map; a name that was not configured, or a lookup
 * before init, finds no entry and throws a NullPointerException.
 */
package com.dorvotra.annotation;

import com.dorvotra.comm.exception.ApusException;
import com.dorvotra.comm.utils.ToolUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

public class AnnotationLoadService
{

  /**
   * Dotted package name, e.g. com.dorvotra.webservice; its subpackages are scanned too.
   */
  private String searchPackage;

  /**
   * Fully qualified annotation type names; any name that cannot be loaded makes init fail.
   */
  private String annotationClasses;
  private Logger logger = LoggerFactory.getLogger(AnnotationLoadService.class);

  /**
   * Keyed by annotation class name, each value holding lists under "class", "method" and "field";
   * running init again appends the same matches a second time.
   */
  private Map<String, Map<String, List<Object>>> annotationMap = new HashMap<String,Map<String, List<Object>>>();
  
  public void init()
  {
    try
    {
      // Comma-separated, with no trimming, so a space after a comma makes Class.forName fail and
      // init throws.
      String[] annotationClass = getAnnotationClasses().split(",");
      Class[] aClasses = new Class[annotationClass.length];
      for (int i = 0; i < annotationClass.length; i++) {
        aClasses[i] = Class.forName(annotationClass[i]);
      }
      scanAnnotation(aClasses, getSearchPackage());
    }
    catch (Exception e) {
      // A scan error stops the startup with its cause, rather than leaving the lookups to fail on
      // missing entries later.
      logger.error(ToolUtil.getExceptionInfo(e));
      throw new ApusException("扫描注解失败", e);
    }
  }

  /**
   * Every classpath location holding the package path is scanned, so a package split over several
   * directories or jars is covered in full; jar URLs and plain directories take separate walks.
   */
  private void scanAnnotation(Class<?>[] aClasses, String sPackage) throws Exception
  {
    String sPath = sPackage.replace('.', '/');
    Enumeration<URL> urls = getClass().getClassLoader().getResources(sPath);
    while (urls.hasMoreElements())
    {
      URL url = urls.nextElement();
      if ("jar".equalsIgnoreCase(url.getProtocol()))
        findMethodInJar(url, aClasses);
      else
        findMethodInFile(sPackage, new File(url.toURI()), aClasses);
    }
  }

  private void findMethodInJar(URL dirURL, Class<?>[] aClasses)
    throws Exception
  {
    JarURLConnection jarCon = (JarURLConnection)dirURL.openConnection();
    JarEntry jarEntry = jarCon.getJarEntry();
    String rootEntryPath = jarEntry == null ? "" : jarEntry.getName();
    // The trailing slash keeps a prefix like com/dorvotra/web from also matching entries under
    // com/dorvotra/webservice.
    if (!("".equals(rootEntryPath) || rootEntryPath.endsWith("/"))) {
      rootEntryPath = rootEntryPath + "/";
    }
    Enumeration<JarEntry> entries = jarCon.getJarFile().entries();
    while (entries.hasMoreElements()) {
      JarEntry entry = entries.nextElement();
      if (entry.isDirectory()) {
        continue;
      }
      String entryPath = entry.getName();
      if (!entryPath.startsWith(rootEntryPath) || !entryPath.endsWith(".class")) {
        continue;
      }
      // Entry paths are already relative to the jar root, e.g. com/dorvotra/A.class becomes
      // com.dorvotra.A.
      String sClassStr = entryPath.replace('/', '.');
      // strip the ".class" suffix
      sClassStr = sClassStr.substring(0, sClassStr.length() - 6);
      fillMap(sClassStr, aClasses);
    }
  }

  /**
   * Class.forName loads and initializes each scanned class, so static initializers run here;
   * nested classes such as A$B load by the same name form. The three lists for an annotation are
   * created the first time that annotation is seen.
   */
  private void fillMap(String sClassStr, Class<?>[] aClasses) throws ClassNotFoundException {
    Class sClass = Class.forName(sClassStr);
    for (Class scanClass : aClasses) {
      Map classAnnotationMap = null;
      List classList = null;
      List methodList = null;
      List fieldList = null;
      classAnnotationMap = annotationMap.get(scanClass.getName());
      if (classAnnotationMap == null) {
        classList = new ArrayList();
        methodList = new ArrayList();
        fieldList = new ArrayList();
        Map valueMap = new HashMap();
        valueMap.put("class", classList);
        valueMap.put("method", methodList);
        valueMap.put("field", fieldList);
        annotationMap.put(scanClass.getName(), valueMap);
      }
      else {
        classList = (List)classAnnotationMap.get("class");
        methodList = (List)classAnnotationMap.get("method");
        fieldList = (List)classAnnotationMap.get("field");
      }
      // getMethods also returns inherited public methods, so an annotated superclass method is
      // recorded again for each scanned subclass.
      for (Method m : sClass.getMethods()) {
        if (m.getAnnotation(scanClass) != null)
          methodList.add(m);
      }
      // Class-level lookup also reports annotations marked @Inherited that are present on a
      // superclass.
      if (sClass.getAnnotation(scanClass) != null)
        classList.add(sClass);
      // Only fields declared in this class, of any visibility, are checked; inherited fields are
      // not.
      for (Field f : sClass.getDeclaredFields()) {
        if (f.getAnnotation(scanClass) != null)
          fieldList.add(f);
      }
    }
  }

  /**
   * Package names are built from searchPackage plus directory names, not from the file's absolute
   * path, e.g. subdirectory impl under com.dorvotra.webservice gives com.dorvotra.webservice.impl.
   */
  private void findMethodInFile(String sBasePackage, File file, Class<?>[] aClasses) throws Exception
  {
    for (File f : file.listFiles()) {
      if (f.isDirectory()) {
        String sPackage = sBasePackage + "." + f.getName();
        findMethodInFile(sPackage, f, aClasses);
      } else if (f.getName().endsWith(".class")) {
        // Drops the six-character ".class" suffix, e.g. A.class under com.dorvotra becomes
        // com.dorvotra.A.
        String sClassStr = sBasePackage + "." + f.getName().substring(0, f.getName().length() - 6);
        fillMap(sClassStr, aClasses);
      }
    }
  }

  private String getSearchPackage() {
    return this.searchPackage;
  }

  public void setSearchPackage(String searchPackage) {
    this.searchPackage = searchPackage;
  }

  private String getAnnotationClasses() {
    return this.annotationClasses;
  }

  public void setAnnotationClasses(String annotationClasses) {
    this.annotationClasses = annotationClasses;
  }

  /**
   * Returns the stored list itself, so a caller that changes it changes what later lookups return.
   */
  private List<Object> getByClassName(String class_full_name, String key)
  {
    return annotationMap.get(class_full_name).get(key);
  }

  public List<Class> findClassByAnnotation(String class_full_name) {
    // The cast through raw List is unchecked; the elements are the Class objects added in fillMap.
    return (List<Class>)(List)getByClassName(class_full_name, "class");
  }

  public List<Method> findMethodByAnnotation(String class_full_name) {
    return (List<Method>)(List)getByClassName(class_full_name, "method");
  }

  public List<Field> findFieldByAnnotation(String class_full_name) {
    return (List<Field>)(List)getByClassName(class_full_name, "field");
  }

  /**
   * Shows the scanner driven by hand and repeats the same DorvotraWebService mapping rules as
   * AnalysisDorvotraWebService.
   */
  public static void main(String[] args) throws InstantiationException, IllegalAccessException {
    AnnotationLoadService service = new AnnotationLoadService();
    service.setAnnotationClasses("org.springframework.beans.factory.annotation.Autowired,org.springframework.stereotype.Service,com.dorvotra.annotation.DorvotraWebService,java.lang.Deprecated");
    service.setSearchPackage("com.dorvotra.webservice");
    // Both setters must come first: a null package or null annotation list throws inside init and
    // comes back wrapped in ApusException.
    service.init();
    
    // Each name looked up here is one of those configured above; any other name would find no
    // entry.
    System.out.println("扫描类中方法包含deprecated注解的有: " + service.findMethodByAnnotation("java.lang.Deprecated"));
    System.out.println("扫描类中类包含service注解的有: " + service.findClassByAnnotation("org.springframework.stereotype.Service"));
    System.out.println("扫描类中字段包含autowired注解的有: " + service.findFieldByAnnotation("org.springframework.beans.factory.annotation.Autowired"));
    
    System.out.println("------------------分割线---------------------");
    
    Map initMap = new HashMap();
    List<Class> dorvotraWebServiceClass = service.findClassByAnnotation("com.dorvotra.annotation.DorvotraWebService");
    for (Class<?> clazz : dorvotraWebServiceClass) {
      Service serviceAnnotation = clazz.getAnnotation(Service.class);
      DorvotraWebService dorvotra = clazz.getAnnotation(DorvotraWebService.class);

      if (serviceAnnotation == null) {
        throw new ApusException(clazz+", 类注解必须包含Service注解。");
      }
      String dorvotraVal = dorvotra.value();
      String serviceVal = serviceAnnotation.value();
      if (StringUtils.isBlank(dorvotraVal))
        throw new ApusException(clazz+", DorvotraWebService注解value为空。");
      if (StringUtils.isBlank(serviceVal)) {
        serviceVal = StringUtils.uncapitalize(clazz.getSimpleName());
      }

      initMap.put(dorvotraVal, serviceVal);
    }

    System.out.println("DorvotraWebService注解：" + initMap);
  }
}
