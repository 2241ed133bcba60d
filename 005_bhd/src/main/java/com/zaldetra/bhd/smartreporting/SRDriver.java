package com.zaldetra.bhd.smartreporting;

import java.time.Duration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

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

/**
 * The driver and Actions are static, so all instances share one browser, and each createDriver
 * replaces the previous one.
 */
public class SRDriver {
	private static WebDriver driver =null;
	private static Actions action=null;
	private static String sql= "";
	
	public void createDriver(String srurl) {
		System.setProperty("webdriver.chrome.silentOutput", "true");
		System.setProperty("webdriver.chrome.silentOutput", "true");
		Logger.getLogger("org.openqa.selenium").setLevel(Level.OFF);
		ChromeDriverService service = ChromeDriverService.createDefaultService();
		ChromeOptions options = new ChromeOptions();
		// The browser runs headless with a fixed window size so element layout and visibility
		// match a 1920x1200 screen.
		options.addArguments("--headless","--window-size=1920,1200","--silent","--log-level=OFF","--remote-allow-origins=*");
		driver = new ChromeDriver(service,options); 
		action=new Actions(driver);
		driver.get(srurl);
	}
	
	public void clickElement(String xpath) throws InterruptedException{	
		checkPresenceOfElement(xpath);
		// Stale references are ignored while polling, because the page re-renders elements between
		// locating them and clicking. The wait throws if nothing is clickable within 60 s.
		new WebDriverWait(driver, Duration.ofSeconds(60)).ignoring(StaleElementReferenceException.class).until(ExpectedConditions.elementToBeClickable(By.xpath(xpath))).click();	
	}
	
	public void clickElement(WebElement element) throws InterruptedException{	
		// Zero-size elements are skipped silently rather than clicked, which would throw.
		if (element.getSize().height != 0 && element.getSize().width != 0)
	    {
	        element.click();
	    }	
	}
	
	public void doubleClickElement(String xpath) throws InterruptedException, StaleElementReferenceException{	
		// The single click waits until the element is clickable. The element is then relocated for
		// the double click.
		clickElement(xpath);
		action.doubleClick(locateElement(xpath)).perform();	
	}
	
	public void sendKeysToElement(String xpath,String text) throws InterruptedException{
		checkPresenceOfElement(xpath);
		locateElement(xpath).clear();
		locateElement(xpath).sendKeys(text);		
	}

	public void sendKeysToElement(WebElement element,String text) throws InterruptedException{
		element.clear();
		element.sendKeys(text);		
	}
	
	public void removeSpanOverlayElement(WebElement element) throws InterruptedException{
		((JavascriptExecutor)driver).executeScript("arguments[0].remove();", element);
		System.out.println("Removed Element");
	}
	
	public void checkPresenceOfElement(String xpath) throws InterruptedException{
		// These waits throw a TimeoutException after 180 s.
		new WebDriverWait(driver, Duration.ofSeconds(180)).until(ExpectedConditions.presenceOfElementLocated(By.xpath(xpath)));
	}
	
	public void checkVisibilityOfElement(String xpath) throws InterruptedException{
		new WebDriverWait(driver, Duration.ofSeconds(180)).until(ExpectedConditions.visibilityOfElementLocated(By.xpath(xpath)));
	}
	
	public void checkInvisibilityOfElement(String xpath) throws InterruptedException{
		new WebDriverWait(driver, Duration.ofSeconds(180)).until(ExpectedConditions.invisibilityOfElementLocated(By.xpath(xpath)));
	}
	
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
	 * Quits the browser after reading the text, so no further driver calls are possible on this
	 * instance.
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
