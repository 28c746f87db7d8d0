/*
 * Tests TimeUtils parsing, formatting and day arithmetic, and ExcelUtils.getExcelData on one sheet
 * written both as .xls and as .xlsx. sheet builds a workbook with a heading row, a title row and
 * two data rows. params maps title texts to keys and gives the row and column where titles and
 * content start, which each test then adjusts.
 */
package com.dorvotra.comm.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import com.dorvotra.comm.exception.ApusException;

public class TimeAndExcelUtilsTest {

	@Test
	public void timeUtils() {
		Calendar c = TimeUtils.parseDate2Calendar("2020-02-10 13:05:00", "yyyy-MM-dd HH:mm:ss");
		assertEquals("2020/02/10", TimeUtils.formatDate(c, "yyyy/MM/dd"));
		// A null Calendar formats as an empty string.
		assertEquals("", TimeUtils.formatDate((Calendar) null, "yyyy"));
		// getMonthLastDay is expected to move to the last day of the month, the 29th in this
		// leap-year February, while keeping the time of day.
		assertEquals("2020-02-29 13:05", TimeUtils.formatDate(TimeUtils.getMonthLastDay(c.getTime()), "yyyy-MM-dd HH:mm"));
		// The expected values match elapsed time in whole 24-hour periods truncated toward zero:
		// 48 hours gives 2.
		assertEquals(2, TimeUtils.daysDifference(TimeUtils.parseDate("20171230", "yyyyMMdd"), TimeUtils.parseDate("20180101", "yyyyMMdd")));
		// Minus 47 hours truncates to -1, so the hour part of the second date matters.
		assertEquals(-1, TimeUtils.daysDifference(TimeUtils.parseDate("20180103", "yyyyMMdd"), TimeUtils.parseDate("20180101 01", "yyyyMMdd HH")));
		try {
			// A string that doesn't fit the pattern must raise ApusException with this message.
			TimeUtils.parseDate("2020/02/10", "yyyy-MM-dd");
			fail();
		} catch (ApusException e) {
			assertEquals("日期转换错误", e.getMessage());
		}
	}

	/** Title row 1 (姓名, 空, 年龄, 生日), two content rows from row 2. */
	static File sheet(Workbook wb, String name) throws Exception {
		Sheet s = wb.createSheet();
		// Row 0 holds only a heading; titleRowNo of 1 makes the reader skip it.
		s.createRow(0).createCell(0).setCellValue("人员表");
		String[] titles = { "姓名", "备注", "年龄", "生日" };
		Row title = s.createRow(1);
		for (int i = 0; i < titles.length; i++) title.createCell(i).setCellValue(titles[i]);
		CellStyle date = wb.createCellStyle();
		// The style named date is applied to the birthday cells, and the birthday assertions
		// expect them to be read back as formatted dates.
		date.setDataFormat((short) 14);
		for (int r = 0; r < 2; r++) {
			// Data rows 2 and 3 leave column 1 empty and hold a number in column 2 and a date in
			// column 3.
			Row row = s.createRow(2 + r);
			row.createCell(0).setCellValue("人" + r);
			row.createCell(2).setCellValue(30 + r);
			row.createCell(3).setCellValue(TimeUtils.parseDate("2016-07-2" + r, "yyyy-MM-dd"));
			row.getCell(3).setCellStyle(date);
		}
		// The name is used as the file suffix, so the extension matches the workbook format
		// written.
		File f = File.createTempFile("excel", name);
		f.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(f)) {
			wb.write(out);
		}
		return f;
	}

	static Map<String, String> params() {
		Map<String, String> p = new HashMap<String, String>();
		// Title and content rows and columns are zero-based, matching the row indexes 1 and 2 used
		// in sheet.
		p.put("titleRowNo", "1");
		p.put("titleColNo", "0");
		p.put("contentRowNo", "2");
		p.put("contentColNo", "0");
		p.put("columns", "4");
		p.put("姓名", "name");
		p.put("备注", "memo");
		p.put("年龄", "age");
		p.put("生日", "birthday");
		return p;
	}

	@Test
	public void excelContiguousAndListedColumns() throws Exception {
		for (File f : new File[] { sheet(new HSSFWorkbook(), ".xls"), sheet(new XSSFWorkbook(), ".xlsx") }) {
			List<Map> rows = ExcelUtils.getExcelData(f.getPath(), params());
			assertEquals(2, rows.size());
			assertEquals("人1", rows.get(1).get("name"));
			// A numeric cell is expected to come back as the text of a double, 31 giving "31.0".
			assertEquals("31.0", rows.get(1).get("age"));
			// Without dateFormatStr, a date cell is expected in year-month-day form with dashes.
			assertEquals("2016-07-20", rows.get(0).get("birthday"));

			Map<String, String> p = params();
			// contentColNos limits reading to columns 0 and 3, so each row map holds two entries,
			// and dateFormatStr changes the date pattern.
			p.put("contentColNos", "0,3");
			p.put("dateFormatStr", "yyyyMMdd");
			rows = ExcelUtils.getExcelData(f.getPath(), p);
			assertEquals(2, rows.size());
			assertEquals("20160721", rows.get(1).get("birthday"));
			assertEquals(2, rows.get(1).size());

			// Column 3 is still listed but its title no longer has a key, so an error naming that
			// title is expected.
			p.remove("生日");
			try {
				ExcelUtils.getExcelData(f.getPath(), p);
				fail();
			} catch (ApusException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("该列不可识别【生日】"));
			}
		}
	}
}
