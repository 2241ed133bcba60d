/*
 * Command-line entry point and browser wrapper for report extraction. For each report id,
 * extractReport loads the report's metadata and schema, refreshes it through the report service
 * with placeholder filter values, has ExtractSql read the SQL through the browser, and main prints
 * one JSON object per report. The instance methods wrap a single headless Chrome session held in
 * static fields, so all SRDriver objects share one browser and createDriver must run before any
 * other browser call.
 */
package com.zaldetra.bhd.smartreporting;

import com.brinorix.mi.web.service.ReportFilter;
import com.brinorix.mi.web.service.ReportSchema;
import com.brinorix.mi.web.service.ReportServiceResponse;
import com.zaldetra.bhd.cli.CLIParamenters;
import com.zaldetra.bhd.dashboards.CalculatedFieldsParser;
import com.zaldetra.bhd.smartreporting.chart.ChartDataGenerator;
import com.zaldetra.bhd.smartreporting.dto.Chart;
import com.zaldetra.bhd.smartreporting.dto.ChartField;
import com.zaldetra.bhd.smartreporting.dto.Filter;
import com.zaldetra.bhd.smartreporting.dto.Report;
import com.zaldetra.bhd.smartreporting.services.ReportService;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class SRDriver {
	/**
	 * Static, so each createDriver call replaces the session for every instance; action is bound
	 * to the driver that was current when it was built.
	 */
	private static WebDriver driver =null;
	private static Actions action=null;
	private static String sql= "";
	
	/**
	 * Runs the tool. The arguments are those of {@link CLIParamenters}; for each report id given,
	 * the report's metadata, schema, SQL (read from the web UI), column aliases and charts are
	 * gathered and written to standard output as one JSON object. A report that fails is reported
	 * on standard error and the exit status is then 1.
	 */
	public static void main(String[] args) {
		try {
			CLIParamenters.parse(args);
		} catch (IllegalArgumentException e) {
			System.err.println(e.getMessage());
			System.exit(2);
		}
		ReportService reportService = new ReportService();
		SRDao dao = new SRDao();
		int failures = 0;
		// Reports run one after another; a failure in one is counted and the loop moves on to the
		// next id.
		for (Integer reportId : CLIParamenters.getReportIds()) {
			try {
				System.out.println(extractReport(reportId.intValue(), reportService, dao).toString(2));
			} catch (Exception e) {
				failures++;
				System.err.println("Report " + reportId + " failed: " + e.getMessage());
			}
		}
		System.exit(failures > 0 ? 1 : 0);
	}

	/**
	 * Gathers one report: metadata, schema and prompt filters, a refresh through the report
	 * service (which checks the user's access), the SQL from the UI with every filter set to a
	 * placeholder, the select list with its column aliases, and the charts.
	 */
	private static JSONObject extractReport(int reportId, ReportService reportService, SRDao dao) throws Exception {
		Report report = dao.getReport(reportId);
		String name = report.getReportName();
		ReportServiceResponse schema = reportService.reportSchema(reportId, name);
		if (schema == null) {
			throw new Exception("Cannot read the schema of report '" + name + "'");
		}

		// Prompt filters: the UI fills them with placeholders; the refresh sends the same
		// placeholders for text and numbers and leaves dates out.
		Set<Filter> filters = new LinkedHashSet<>();
		ArrayList<ReportFilter> reportFilters = new ArrayList<>();
		// Starts at 1 as in getReportSql, so the first numeric filter here gets 123451.
		int numCount = 1;
		if (schema.getColumns() != null) {
			for (ReportSchema column : schema.getColumns()) {
				// Only columns with a filter id and prompt set to true become filters; a missing
				// data type becomes empty text, which falls into the omitted branch below.
				if (column.getFilterId() == null || !Boolean.TRUE.equals(column.getPrompt())) {
					continue;
				}
				String type = column.getDataType() != null ? column.getDataType() : "";
				// The LinkedHashSet keeps schema order, which is the order getReportSql visits the
				// filters in the UI.
				filters.add(new Filter(column.getDisplayName(), type, column.getColumnName()));
				ReportFilter reportFilter = new ReportFilter();
				reportFilter.setFilterId(column.getFilterId());
				if (type.equalsIgnoreCase("VARCHAR")) {
					reportFilter.setDataValue("$" + column.getColumnName());
				} else if (type.equalsIgnoreCase("DECIMAL") || type.equalsIgnoreCase("NUMERIC") || type.equalsIgnoreCase("INTEGER") || type.equalsIgnoreCase("DOUBLE")) {
					reportFilter.setDataValue("12345" + numCount);
					numCount++;
				} else {
					reportFilter.setIsOmitted(Boolean.TRUE);
				}
				reportFilters.add(reportFilter);
			}
		}
		reportService.refreshReport(reportId, name, reportFilters.toArray(new ReportFilter[0]));

		String sql = ExtractSql.getReportSql(name, filters);
		// The select clause is computed from the SQL after its sentinel dates were already
		// replaced.
		String selectClause = CalculatedFieldsParser.normalizeQueryWithCalFieldNames(report, sql);
		Set<Chart> charts = new ChartDataGenerator().getChartDataForReport(reportId, name);

		JSONObject out = new JSONObject();
		out.put("reportId", reportId);
		out.put("reportName", name);
		out.put("sql", sql);
		out.put("selectClause", selectClause);
		out.put("columnMappings", new JSONObject(report.getCalColumnMappings()));
		JSONArray chartArray = new JSONArray();
		for (Chart chart : charts) {
			JSONObject c = new JSONObject();
			c.put("id", chart.getId());
			c.put("type", chart.getType());
			c.put("order", chart.getOrder());
			JSONArray fields = new JSONArray();
			// Charts without fields still get an empty fields array.
			if (chart.getChartFields() != null) {
				for (ChartField field : chart.getChartFields()) {
					JSONObject f = new JSONObject();
					f.put("columnHeading", field.getColumnHeading());
					f.put("datatype", field.getDatatype());
					f.put("outputLocation", field.getOutputLocation());
					f.put("fieldType", field.getFieldType());
					f.put("axisLocation", field.getAxisLcation());
					f.put("shortDescription", field.getShortDescription());
					f.put("columnName", field.getColumnName());
					fields.put(f);
				}
			}
			c.put("fields", fields);
			chartArray.put(c);
		}
		out.put("charts", chartArray);
		return out;
	}

	/**
	 * Starts headless Chrome with a 1920x1200 window and Selenium logging switched off, then opens
	 * the reporting URL.
	 */
	public void createDriver(String srurl) {
		System.setProperty("webdriver.chrome.silentOutput", "true");
		System.setProperty("webdriver.chrome.silentOutput", "true");
		Logger.getLogger("org.openqa.selenium").setLevel(Level.OFF);
		ChromeDriverService service = ChromeDriverService.createDefaultService();
		ChromeOptions options = new ChromeOptions();
		options.addArguments("--headless","--window-size=1920,1200","--silent","--log-level=OFF","--remote-allow-origins=*");
		driver = new ChromeDriver(service,options); 
		action=new Actions(driver);
		driver.get(srurl);
	}
	
	/**
	 * Waits up to 180 s for the element to exist, then up to 60 s for it to be clickable, ignoring
	 * stale references while polling; either wait throws a timeout when it expires.
	 */
	public void clickElement(String xpath) throws InterruptedException{	
		checkPresenceOfElement(xpath);
		new WebDriverWait(driver, Duration.ofSeconds(60)).ignoring(StaleElementReferenceException.class).until(ExpectedConditions.elementToBeClickable(By.xpath(xpath))).click();	
	}
	
	/**
	 * An element with zero height or width is skipped without clicking or raising an error, so
	 * hidden matches are passed over silently.
	 */
	public void clickElement(WebElement element) throws InterruptedException{	
		if (element.getSize().height != 0 && element.getSize().width != 0)
	    {
	        element.click();
	    }	
	}
	
	public void doubleClickElement(String xpath) throws InterruptedException, StaleElementReferenceException{	
		// A plain click, with its clickable wait, runs before the double-click, so the element is
		// ready when the action is performed.
		clickElement(xpath);
		action.doubleClick(locateElement(xpath)).perform();	
	}
	
	/**
	 * After the presence wait the element is looked up twice, cleared and then typed into, so the
	 * text replaces any existing value.
	 */
	public void sendKeysToElement(String xpath,String text) throws InterruptedException{
		checkPresenceOfElement(xpath);
		locateElement(xpath).clear();
		locateElement(xpath).sendKeys(text);		
	}

	public void sendKeysToElement(WebElement element,String text) throws InterruptedException{
		element.clear();
		element.sendKeys(text);		
	}
	
	/**
	 * Deletes the node from the page with JavaScript; it also prints to standard output, the
	 * stream main writes report JSON to.
	 */
	public void removeSpanOverlayElement(WebElement element) throws InterruptedException{
		((JavascriptExecutor)driver).executeScript("arguments[0].remove();", element);
		System.out.println("Removed Element");
	}
	
	/**
	 * Each of these waits polls for up to 180 s and throws a timeout exception if the condition is
	 * never met.
	 */
	public void checkPresenceOfElement(String xpath) throws InterruptedException{
		new WebDriverWait(driver, Duration.ofSeconds(180)).until(ExpectedConditions.presenceOfElementLocated(By.xpath(xpath)));
	}
	
	public void checkVisibilityOfElement(String xpath) throws InterruptedException{
		new WebDriverWait(driver, Duration.ofSeconds(180)).until(ExpectedConditions.visibilityOfElementLocated(By.xpath(xpath)));
	}
	
	public void checkInvisibilityOfElement(String xpath) throws InterruptedException{
		// Also satisfied when no element matches the XPath at all.
		new WebDriverWait(driver, Duration.ofSeconds(180)).until(ExpectedConditions.invisibilityOfElementLocated(By.xpath(xpath)));
	}
	
	/**
	 * findElement throws when nothing matches, whereas locateElements returns an empty list;
	 * callers use the list form to test presence without failing.
	 */
	public WebElement locateElement(String xpath) {
		return driver.findElement(By.xpath(xpath));
	}
	
	public WebElement locateAssociateElement(WebElement element,String xpath) {
		return element.findElement(By.xpath(xpath));
	}
	
	public List<WebElement> locateElements(String xpath) {
		return driver.findElements(By.xpath(xpath));
	}
	
	public List<WebElement> locateAssociateElements(WebElement element,String xpath) {
		return element.findElements(By.xpath(xpath));
	}
	
	/**
	 * Reads the visible text of the SQL box and then quits the browser, so no further browser call
	 * works until createDriver runs again.
	 */
	public String fetchSQL(String xpath) {
		String sql = locateElement(xpath).getText();
		driver.quit();
		return sql;
	}
	
	public void closeDriver() {
		driver.quit();
	}
}
