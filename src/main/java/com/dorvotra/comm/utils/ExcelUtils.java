/*
 * Reads the first sheet of an .xls or .xlsx file into a list of maps, one map per content row.
 * getExcelData picks the workbook type from the file extension, and readContentData uses paramMap
 * both for row and column settings given as numeric strings and for mapping each title cell's text
 * to a field name. Each content cell is stored under the field name of its column. Cells are
 * turned into trimmed strings by getCellValue, which formats date-styled cells with getDateValue.
 * Failures are raised as ApusException with a message for the user.
 */
package com.dorvotra.comm.utils;

import com.dorvotra.comm.exception.ApusException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 提供读取Excel文件的方法
 *
 */
public class ExcelUtils {
	
	
	/**
	 * 
	 * 方法说明：读取Excel文件
	 * 
	 * @param resourceName 文件名称
	 * @param paramMap 标题行、列等读取参数及标题到字段名的映射
	 * @return
	 */
	public static List<Map> getExcelData(String resourceName,Map<String, String> paramMap) {
		Workbook workbook = null;
		Sheet sheet = null;
		InputStream fs = null;
		List<Map> dataList = new ArrayList<Map>();
		
		String fileType = getPostfix(resourceName); //文件类型(xls/xlsx)
	
		try {
			// With no extension the workbook stays null, so getSheetAt fails and the generic catch
			// turns that into an ApusException.
			if (!"".equals(fileType)) {
				fs = new FileInputStream(resourceName);
				if ("xls".equals(fileType)) {
					workbook = new HSSFWorkbook(fs);
				}else {
					// The check is case-sensitive: only lowercase "xls" selects HSSF, and every
					// other non-empty extension is opened as XSSF.
					workbook = new XSSFWorkbook(fs);
				}
			}
			// Only the first sheet is read.
			sheet = workbook.getSheetAt(0);
			dataList = readContentData(sheet, paramMap);
			return dataList;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new ApusException("导入Excel时，服务器找不到对应的临时文件",e);
			
		} catch (IOException e) {
			e.printStackTrace();
			throw new ApusException("导入ExcelIO: "+e.getMessage(),e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ApusException("导入Excel异常: "+e.getMessage(),e);
		} finally {
			// Runs on success and on failure, closing the workbook and the stream while ignoring
			// close errors.
			IOUtils.closeQuietly(workbook);
			IOUtils.closeQuietly(fs);
		}
	}
	
	/**
	 * Returns the text after the last dot, so "a.b.xlsx" gives "xlsx"; a blank path or a path with
	 * no dot gives "".
	 */
	private static String getPostfix(String path) {
		if (path == null || "".equals(path.trim())) {
			return "";
		}
		if (path.contains(".")) {
			return path.substring(path.lastIndexOf(".") + 1, path.length());
		}
		return "";
	}
	
	/**
	 * Walks rows from titleRowNo to the last row and skips rows that do not exist. The title row
	 * fills cellStr with field names, and later rows become maps from those names to cell text. A
	 * non-blank contentColNos selects specific columns; otherwise a contiguous range up to columns
	 * is read.
	 */
	private static List<Map> readContentData(Sheet st, Map<String, String> paramMap) throws IOException {
		Row row = null;
		List<Map> list = new ArrayList<Map>();
		Cell cell = null;
		Map rMap = null;
		
		String titleRowNo = paramMap.get("titleRowNo");		//标题行
		String titleColNo = paramMap.get("titleColNo");		//标题起始列
		String contentRowNo = paramMap.get("contentRowNo");	//内容行
		String contentColNo = paramMap.get("contentColNo");	//内容起始列
		String contentColNos = paramMap.get("contentColNos");	//内容列(逗号分隔)
		String dateFormatStr = paramMap.get("dateFormatStr"); //日期格式
		
		// columns must be present and numeric even in list mode, or parseInt throws and the whole
		// import fails.
		int columns = Integer.parseInt(paramMap.get("columns")); //列总数
		String cellStr[]=null;
		String[] excelcol=null;
		String cellNm = null;
		
		//如果有非连续列读取(中间有空列调用)
		if(StringUtils.isNotBlank(contentColNos)){
			// For example "0,2,5" reads only sheet columns 0, 2 and 5, and cellStr[j] then matches
			// excelcol[j], not the sheet column.
			excelcol=contentColNos.split(",");
			for (int i = Integer.parseInt(titleRowNo); i <= st.getLastRowNum(); i++) {
				row = st.getRow(i);
				if (row == null) {
					continue;
				}
				if (i == Integer.parseInt(titleRowNo)) {
					//标题行：按指定列获取标题
					cellStr = new String[excelcol.length];
					for (int j = 0; j < excelcol.length; j++) {
						cell = row.getCell(Integer.parseInt(excelcol[j]));
						cellNm = null;
						if (cell!=null) {
							cellNm = getCellValue(cell,dateFormatStr);
							// Each title text must be a key in paramMap; an unknown title aborts
							// the import.
							String key = paramMap.get(cellNm);
							if(key==null){
								throw new ApusException("该列不可识别【" + cellNm + "】, 请确认excel表格格式是否按照模板填写!");
							}
							cellStr[j] =key;
						}
					}
					
				}else {
					// In list mode every row after the title row counts as content, so
					// contentRowNo and contentColNo are not consulted.
					rMap = new HashMap();
					//内容行：按指定列读取内容
					for (int j = 0; j < excelcol.length; j++) {
						cell = row.getCell(Integer.parseInt(excelcol[j]));
						cellNm = null;
						if (cell != null) {
							cellNm = getCellValue(cell,dateFormatStr);
						}
						// A column whose title cell was empty has a null name, so its values are
						// stored under a null key.
						rMap.put(cellStr[j], cellNm);
					}
					list.add(rMap);
				}
			}
			return list;
		}
		
		
		//全部已连续列方式读取开始
		cellStr = null; //行标题
		for (int i = Integer.parseInt(titleRowNo); i <= st.getLastRowNum(); i++) {
			row = st.getRow(i);
			if (row == null) {
				continue;
			}
			if (i == Integer.parseInt(titleRowNo)) {
				// getLastCellNum is one past the last cell index, so titles in columns A to F give
				// 6 and columns must be 6.
				cellStr = new String[row.getLastCellNum()];
				
				if (cellStr.length != columns) {
					throw new ApusException("请确认excel表格格式是否按照模板填写!");
				}
				// Columns before titleColNo get no field name.
				for (int j = Integer.parseInt(titleColNo); j < columns; j++) {
					cell = row.getCell(j);
					cellNm = null;
					if (cell!=null) {
						cellNm = getCellValue(cell,dateFormatStr);
						String key = paramMap.get(cellNm);
						// Unlike list mode, an empty mapped name is rejected here as well.
						if(key==null || "".equals(key)){
							throw new ApusException("找不到必须的字段:" + cellNm + ",请确认excel表格格式是否按照模板填写!");
						}
						cellStr[j] =key;
					}
				}	
			} //标题行结束
			else if (i >= Integer.parseInt(contentRowNo)) //内容行
			{
				// Reached only for rows at or after contentRowNo, so rows between the title row
				// and contentRowNo are skipped.
				rMap = new HashMap();
				
				for (int j = Integer.parseInt(contentColNo); j < columns; j++) {
					cell = row.getCell(j);
					cellNm = null;
					if (cell != null) {
						cellNm = getCellValue(cell,dateFormatStr);
					}
					rMap.put(cellStr[j], cellNm);
				}
				list.add(rMap);
			}
		}
		return list;
	}
	
	private static String getCellValue(Cell cell,String dateFormatStr) throws IOException {
		String str = null;
		try {
			int dataFormat = cell.getCellStyle().getDataFormat();
			// Cells whose style format index is one of these values are formatted as dates; all
			// others go on to the type checks.
			if (dataFormat != 14 && dataFormat != 178 && dataFormat != 180 && dataFormat != 181 && dataFormat != 182) {
			}else {
				return getDateValue(cell, dateFormatStr);
			}
			//14=yyyy-M-d
			//返回类型：NUMERIC = 0;STRING = 1;FORMULA = 2;BLANK = 3;BOOLEAN = 4;ERROR = 5;
			str = "";
			// Formula and error cells match none of these checks and come back as "".
			if (cell != null && cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
				double dd = cell.getNumericCellValue();
				// Numeric cells keep Java's double text, so 12 becomes "12.0" and 10000000 becomes
				// "1.0E7".
				str = String.valueOf(dd);
			}
			if (cell != null && cell.getCellType() == Cell.CELL_TYPE_STRING) {
				str = cell.getStringCellValue();
			}
			if (cell != null && cell.getCellType() == Cell.CELL_TYPE_BOOLEAN) {
				str = String.valueOf(cell.getBooleanCellValue());
			}
			if (cell != null && cell.getCellType() == Cell.CELL_TYPE_BLANK) {
				str = "";
			}
			return str.trim();
		} catch (Exception ex) {
			// Any failure is reported with 1-based positions, so the cell at index (0, 0) is
			// reported as row 1, column 1.
			throw new ApusException("第" + (cell.getRowIndex() + 1) + "行,第" + (cell.getColumnIndex() + 1)
					+ "列读数据出错:" + ex.getMessage());
		}
	}

	private static String getDateValue(Cell cell,String dateFormatStr) {
		if (StringUtils.isBlank(dateFormatStr)) {
			dateFormatStr = "yyyy-MM-dd"; //形如 2016-07-25
		}
		// A new formatter is made per call, so concurrent calls share no SimpleDateFormat state.
		DateFormat dateFormat = new SimpleDateFormat(dateFormatStr);
		return dateFormat.format(cell.getDateCellValue());
	}
}
