/*
 * Drives a headless browser through the web reporting UI to pull the SQL behind one named report.
 * getReportSql logs in, opens the report, fills every prompt filter it can find with placeholder
 * values (numbers, a "$" text value, two sentinel dates, first list options), reruns the report,
 * then reads the SQL from the report details tab. XPath templates come from a classpath properties
 * file loaded by loadXpathMapping, and every browser action goes through one SRDriver, which is
 * closed on both success and failure. Afterwards the sentinel dates are swapped for time-range
 * macros and newlines are flattened to spaces.
 */
package com.zaldetra.bhd.smartreporting;

import com.zaldetra.bhd.cli.CLIParamenters;
import com.zaldetra.bhd.smartreporting.dto.Filter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.openqa.selenium.WebElement;

public class ExtractSql {
	/**
	 * These static fields read the parsed command-line values once, when the class is first
	 * loaded, so CLIParamenters.parse must already have run by then; in SRDriver.main it runs
	 * before any report reaches getReportSql.
	 */
	private static String srurl=CLIParamenters.getSrUrl();
	private static String reportuser=CLIParamenters.getSrReportUser();
	private static String reportpassword=CLIParamenters.getSrReportPwd();
	private static String clientorg=CLIParamenters.getClientOrg();
	private static Logger LOGGER = LogManager.getLogger(ExtractSql.class);
	
	/**
	 * The filters set supplies the name and type of each prompt filter to fill; filters with a
	 * null name are skipped, and so are filters whose label is not on the page. Any browser
	 * failure, including a wait that times out, closes the driver and propagates to the caller.
	 */
	public static String getReportSql(String reportname,Set<Filter> filters) throws InterruptedException {
		SRDriver driverObj = new SRDriver();
		String sql = "";
		// Loaded before the try, so a mapping failure cannot leave a browser open; every key
		// looked up below must exist in this mapping.
		Properties prop = loadXpathMapping();

		try{
			//Create Driver object and initialize the Chrome driver
			driverObj.createDriver(srurl);
			
			//Log on to Smart Reporter
			driverObj.sendKeysToElement(prop.getProperty("email"),reportuser);
			driverObj.sendKeysToElement(prop.getProperty("password"),reportpassword);
			driverObj.clickElement(prop.getProperty("logonBtn"));
			driverObj.clickElement(prop.getProperty("textInput"));
			// The dropdown XPath template contains the literal word clientorg, replaced here by
			// the configured organisation; reportNameTab and filterNameLabel use the same textual
			// substitution with reportname and filterName.
			driverObj.clickElement(prop.getProperty("clientOrgDropdown").replace("clientorg", clientorg));
			driverObj.clickElement(prop.getProperty("loginBtn"));
			driverObj.clickElement(prop.getProperty("overlay"));
	
			//Search Report name and open it
			driverObj.sendKeysToElement(prop.getProperty("textInput"), reportname);
			driverObj.clickElement(prop.getProperty("searchBtn"));
			// The search results may not be ready right after the search click, so a failed
			// double-click is retried once after a fixed 7.5 s pause; a second failure goes to the
			// outer catch.
			try
			  {
			    driverObj.doubleClickElement(prop.getProperty("reportNameTab").replace("reportname", reportname));
			  }
			  catch(Exception e)
			  {			        
			    // wait 7500 ms and retry
				Thread.sleep(7500);	    
			    driverObj.doubleClickElement(prop.getProperty("reportNameTab").replace("reportname", reportname));
			  } 			
			
			//Wait for the Loader to disappear
		    try {
		    	driverObj.checkVisibilityOfElement(prop.getProperty("canvasLoader"));
		    }
		    catch(Exception e) {
		    	LOGGER.error("Canvas Loader not found");
		    }
		    try {
		    	driverObj.checkInvisibilityOfElement(prop.getProperty("canvasLoader"));
		    } 
		    catch(Exception e) {
		    	LOGGER.error("Loader element not found. Checking for Long Loading Popup Box");
		    }
		    
		    // wait 7500 ms
			Thread.sleep(7500);	    
		    // findElements returns an empty list rather than throwing, so this size check tests
		    // for the long-load dialog without failing; when it is present, its button is clicked
		    // to dismiss it.
		    if(driverObj.locateElements(prop.getProperty("longLoadPopup")).size()>0){
		    	driverObj.clickElement(prop.getProperty("longLoadPopupBtn"));
		    }
		    
		    //Open the filters section if filters are present in the report
		    WebElement filterElement=null;
		    // locateElement throws when nothing matches, so filterElement stays null if the filter
		    // panel is absent.
		    try {
		    	filterElement = driverObj.locateElement(prop.getProperty("filterOutputList"));
		    }
		    catch(Exception e) {
		    	LOGGER.info("Exception to locate Filter Output List window element.");
		    }
		    // The panel is opened when it is missing or hidden; the second lookup runs only when
		    // the first found it, because || stops at a null element.
		    if((filterElement==null) || (!driverObj.locateElement(prop.getProperty("filterOutputList")).isDisplayed())){
		    	LOGGER.info("Failed to locate Filter Output List window element.");
		    	try {
		    		driverObj.clickElement(prop.getProperty("openFilterList"));
		    	}
		    	catch(Exception e) {
		    		LOGGER.info("Failed to click to openFilerList");
		    	}
		    }
		    else {
		    	LOGGER.info("Filter Output List window is visible.");
		    }   
		    
		    //Check if filters are present and set default values
		    if(driverObj.locateElements(prop.getProperty("filterList")).size()>0 && driverObj.locateElement(prop.getProperty("filterList")).isDisplayed()){
		    	LOGGER.info("Report contains filters. Report will be refreshed with default filter values");
		    	// Counter for numeric placeholders: the first numeric filter gets 123451, the
		    	// second 123452, and a BETWEEN filter puts one value in all its boxes and then
		    	// advances the counter once.
		    	int numCount=1;
		    	
		    	driverObj.checkVisibilityOfElement(prop.getProperty("filterList"));
		    	
		    	//Insert default values for Filter
		    	for (Filter filter : filters) {
		    		if(filter.getName()==null) continue;
					LOGGER.info("Report filter found of type: " + filter.getType());
					LOGGER.info("Report filter Name: " + filter.getName());
					
					// Labels are found by substituting the filter name into the template; a filter
					// with no matching label is skipped without waiting.
					if(driverObj.locateElements(prop.getProperty("filterNameLabel").replace("filterName", filter.getName())).size()==0) continue;
					
					driverObj.checkPresenceOfElement(prop.getProperty("filterNameLabel").replace("filterName", filter.getName()));
					
					WebElement label = driverObj.locateElement(prop.getProperty("filterNameLabel").replace("filterName", filter.getName()));
					// The operator text next to the label decides below whether range boxes are
					// filled; the sibling div of the label's parent holds the editor that is
					// clicked open.
					String filterOperator = driverObj.locateAssociateElement(label, prop.getProperty("filterOperator")).getText().trim();
					WebElement parent = driverObj.locateAssociateElement(label, prop.getProperty("parent"));
					WebElement sibling = driverObj.locateAssociateElement(parent, prop.getProperty("siblingDiv"));
					
					// If the editor cannot be clicked, only this filter is skipped rather than
					// failing the whole extraction.
					try {
						driverObj.clickElement(sibling);
					}
					catch(Exception e){
						continue;
					}
					
					//Insert Date values for filters of Date/Timestamp type
					if(filter.getType().equalsIgnoreCase("TIMESTAMP") || filter.getType().equalsIgnoreCase("DATE")) {
				    	List<WebElement> dateInputs = driverObj.locateElements(prop.getProperty("dateDisplay") + "//" + prop.getProperty("childDivInput"));
				    	for (WebElement dateInput:dateInputs) {
				    		if(dateInput.isDisplayed()) {
				    			if(dateInput.getAttribute("class").contains("inputOne")) {
				    				driverObj.sendKeysToElement(dateInput,"'10/10/1010 12:00:00 AM'".replace("'", ""));
				    			}
				    			else if(dateInput.getAttribute("class").contains("inputTwo")) {
				    				driverObj.sendKeysToElement(dateInput,"'11/11/1111 12:00:00 AM'".replace("'", ""));
				    			}
					    	}
				    	}
				    	
				    	List<WebElement> applyButtons = driverObj.locateElements(prop.getProperty("applyBtn"));
				    	LOGGER.info("Applying date filter after setting default filter values");
					    for (WebElement applyButton:applyButtons) {
					    	if (applyButton.isDisplayed()) {
					    		driverObj.clickElement(applyButton);
					    		break;
					    	}
					    }
					    LOGGER.info("Filter has been set with default values");
				    	continue;
					}
					
					// An editor without input boxes cannot be typed into, so the first visible
					// lightbox close button is clicked and the filter is left unchanged.
					if(driverObj.locateAssociateElements(sibling, prop.getProperty("childDivInput")).size()==0) {
						List<WebElement> closeLightboxPopups = driverObj.locateElements(prop.getProperty("closeLightboxPopup"));
						for (WebElement closeLightboxPopup:closeLightboxPopups) {
					    	if (closeLightboxPopup.isDisplayed()) {
					    		driverObj.clickElement(closeLightboxPopup);
					    		break;
					    	}
					    }
						continue;
					}
					
					//Logic to insert values for any type of Filter which has "BETWEEN" or "NOT BETWEEN" as the filter operator
					if(filterOperator.equalsIgnoreCase("BETWEEN") || filterOperator.equalsIgnoreCase("NOTBETWEEN")) {
						List<WebElement> rangeBoxes = driverObj.locateAssociateElements(sibling, prop.getProperty("childDivInput"));
						for (WebElement rangeBox : rangeBoxes) {
							driverObj.sendKeysToElement(rangeBox,"12345" + numCount);
						}
						numCount++;
						continue;
					}
					
					//Below logic depends on the filter type
					WebElement child = driverObj.locateAssociateElement(sibling, prop.getProperty("childDivInput"));
					// Text filters receive "$" followed by the filter's value; the hover span is
					// removed first, and if the span lookup throws, the value is typed anyway.
					// Types other than VARCHAR and the four numeric ones are left untouched.
					if(filter.getType().equalsIgnoreCase("VARCHAR")) {
						try {
							//Logic to remove hover-over popup
							if(driverObj.locateAssociateElement(sibling, prop.getProperty("childDivInputSpan")).isDisplayed()) {
								WebElement childSpan = driverObj.locateAssociateElement(sibling, prop.getProperty("childDivInputSpan"));
								driverObj.removeSpanOverlayElement(childSpan);
							}
							driverObj.sendKeysToElement(child,"$" + filter.getValue());
						}
						catch(Exception e) {
							driverObj.sendKeysToElement(child,"$" + filter.getValue());
						}
					}
					else if(filter.getType().equalsIgnoreCase("DECIMAL") || filter.getType().equalsIgnoreCase("NUMERIC") || filter.getType().equalsIgnoreCase("INTEGER") || filter.getType().equalsIgnoreCase("DOUBLE")) {
						driverObj.sendKeysToElement(child,"12345" + numCount);
						numCount++;
					}
					LOGGER.info("Filter has been set with default values");			
		    	}
		    	
		    	//Insert Date value for single date input field outside Advanced Filters
		    	if(driverObj.locateElements(prop.getProperty("singleValueDateInput")).size()>0) {
			    	List<WebElement> dateInputs = driverObj.locateElements(prop.getProperty("singleValueDateInput"));
			    	for (WebElement dateInput:dateInputs) {
			    		if(dateInput.isDisplayed()) {
			    			driverObj.sendKeysToElement(dateInput,"'10/10/1010 12:00:00 AM'".replace("'", ""));
				    	}
			    	}
		    	}
		    	
		    	//Resetting Static List Values and select first option from these lists
		    	if(driverObj.locateElements(prop.getProperty("staticListOption")).size()>0) {
		    		// Each displayed reset link is clicked, then after a 1 s pause each displayed
		    		// first option is clicked; the option lookup runs after the reset so it sees
		    		// the refreshed lists.
		    		List<WebElement> resetListOptions = driverObj.locateElements(prop.getProperty("staticListReset"));
		    		for (WebElement resetListOption:resetListOptions) {
		    			if(resetListOption.isDisplayed()) {
		    				driverObj.clickElement(resetListOption);
		    			}
		    		}
		    		
		    		//Short pause after resetting the lists
		    		Thread.sleep(1000);
		    		
		    		List<WebElement> defaultFirstOptions = driverObj.locateElements(prop.getProperty("staticListOption"));
		    		for (WebElement defaultFirstOption:defaultFirstOptions) {
		    			if(defaultFirstOption.isDisplayed()) {
		    				driverObj.clickElement(defaultFirstOption);
		    			}
		    		}
		    	}
		    	
		    	//Select the first option in Popup link lists
		    	if(driverObj.locateElements(prop.getProperty("popupLink")).size()>0) {
		    			    
		    		// For each displayed popup link: open it, wait out the loader, tick the first
		    		// option only if its image is not already the checked icon, then press the
		    		// first visible submit button. At least one option must be listed once the
		    		// loader is gone, since get(0) is read directly.
		    		List<WebElement> popupLinks = driverObj.locateElements(prop.getProperty("popupLink"));
		    			    
		    		for (WebElement popupLink:popupLinks) {
		    			if(popupLink.isDisplayed()) {
		    				driverObj.clickElement(popupLink);
		    				
		    		    	//Wait for the Loader to disappear
		    			    try {
		    			    	driverObj.checkVisibilityOfElement(prop.getProperty("canvasLoader"));
		    			    }
		    			    catch(Exception e) {
		    			    	LOGGER.error("Canvas Loader not found");
		    			    }
		    			    driverObj.checkInvisibilityOfElement(prop.getProperty("canvasLoader"));
		    			    
		    			    List<WebElement> popupListOptions = driverObj.locateElements(prop.getProperty("popupListOption"));
		    			    
		    			    if(!popupListOptions.get(0).getAttribute("src").contains("images/check_on.png")) {
		    			    	driverObj.clickElement(prop.getProperty("popupListOption"));
		    			    }
		    			    
		    			    List<WebElement> submitBtns = driverObj.locateElements(prop.getProperty("submitBtn"));
		    			    
		    			    for (WebElement submitBtn:submitBtns) {
		    			    	if(submitBtn.isDisplayed()) {
		    			    		driverObj.clickElement(submitBtn);
		    			    		break;
		    			    	}
		    			    }
		    			    
		    			}
		    		}
		    	}
		    	
		    	//Click on the listed options from the direct dropdown lists
		    	if(driverObj.locateElements(prop.getProperty("dropdown")).size()>0) {
		    		
		    		List<WebElement> dropdownLists = driverObj.locateElements(prop.getProperty("dropdown"));
		    		
		    		// Each dropdown is opened and the first element matching dropdownOption is
		    		// clicked, after waiting up to 180 s for it to show.
		    		for (WebElement dropdownList:dropdownLists) {
		    			driverObj.clickElement(dropdownList);
		    			
		    			driverObj.checkVisibilityOfElement(prop.getProperty("dropdownOption"));
		    			driverObj.clickElement(prop.getProperty("dropdownOption"));
		    		}
		    	}
		    	
		    	//Selecting checkbox option
		    	if(driverObj.locateElements(prop.getProperty("checkbox")).size()>0) {
		    		// Presence is tested with the checkbox key but the clicks go to checkboxOption
		    		// elements; each displayed one not already showing the checked image is
		    		// clicked, so ticked boxes stay ticked.
		    		List<WebElement> checkboxes = driverObj.locateElements(prop.getProperty("checkboxOption"));

		    		for (WebElement checkbox:checkboxes) {
		    			if(checkbox.isDisplayed() && !(checkbox.getAttribute("src").contains("images/check_on.png"))) {
		    				driverObj.clickElement(checkbox);
		    			}
			    	}
		    	}
		    	
		    	LOGGER.info("Refreshing report with default filter values");
	    		// Only the first visible Go button reruns the report; the fixed 7.5 s pause that
	    		// follows gives the long-load dialog time to appear.
	    		List<WebElement> goBtns = driverObj.locateElements(prop.getProperty("goBtn"));
			    for (WebElement goBtn:goBtns) {
			    	if (goBtn.isDisplayed()) {
			    		driverObj.clickElement(goBtn);
			    		break;
			    	}
			    } 
			    
			    // wait 7500 ms
				Thread.sleep(7500);	 
				
			    if(driverObj.locateElements(prop.getProperty("longLoadPopup")).size()>0){
			    	driverObj.clickElement(prop.getProperty("longLoadPopupBtn"));
			    }
			    
			    // The loader waits run only when a loader is shown at this moment, so a finished
			    // refresh does not block for 180 s.
			    if(driverObj.locateElements(prop.getProperty("canvasLoader")).size()>0 && driverObj.locateElement(prop.getProperty("canvasLoader")).isDisplayed()){
			    	driverObj.checkVisibilityOfElement(prop.getProperty("canvasLoader"));
			    	driverObj.checkInvisibilityOfElement(prop.getProperty("canvasLoader"));
			    }
			    LOGGER.info("Report refreshed successfully through the UI");
		    }
		    //Wait for the Loader to disappear
		    if(driverObj.locateElements(prop.getProperty("canvasLoader")).size()>0 && driverObj.locateElement(prop.getProperty("canvasLoader")).isDisplayed()){
		    	driverObj.checkVisibilityOfElement(prop.getProperty("canvasLoader"));
		    	driverObj.checkInvisibilityOfElement(prop.getProperty("canvasLoader"));
		    }
			    
			//Click Report Details
			driverObj.clickElement(prop.getProperty("reportDetailsTab"));
			
			// wait 7500 ms
			Thread.sleep(7500);	    

			//Fetch the report SQL
			driverObj.clickElement(prop.getProperty("reportSqlTab"));
			
			// fetchSQL itself quits the browser after reading the text; closeDriver then quits it
			// again.
			sql = driverObj.fetchSQL(prop.getProperty("reportSqlTextbox"));
			LOGGER.info("Report SQL extracted from UI");
			driverObj.closeDriver();
		}catch(Exception e) {
			// Any failure quits the browser before rethrowing, so a failed report does not leave a
			// Chrome process running.
			driverObj.closeDriver();
			throw e;
		}
		
		//Replace Date String with Grafana Date values
		sql = sql.replace("'10/10/1010 12:00:00 AM'".replace("AM", "PM"), "$__from/1000");
		sql = sql.replace("'11/11/1111 12:00:00 AM'".replace("AM", "PM"), "$__to/1000");
		
		LOGGER.debug("SQL query with newline characters: " + sql);
		LOGGER.debug("SQL query after removing newline characters: " + sql.replace("\n", " "));
		
		// Newlines become single spaces so the SQL fits on one line; other whitespace is kept.
		return sql.replace("\n", " ");		
	}
	
	/**
	 * Reads SRXpathMapping.properties from the classpath root; on an IOException the error is
	 * logged and the Properties is still returned, so lookups of keys it lacks yield null.
	 */
	public static Properties loadXpathMapping() {
		Properties prop = new Properties();
		String propFileName = "SRXpathMapping.properties";
		try {
			LOGGER.info("Reading SRXpathMapping.properties");
			try (InputStream in = ExtractSql.class.getResourceAsStream("/"+propFileName)) {
				prop.load(in);
			}
		} catch (IOException e) {
		    e.printStackTrace();
		    LOGGER.error("Could not read SRXpathMapping.properties",e);
		}
		return prop;
	}
}
