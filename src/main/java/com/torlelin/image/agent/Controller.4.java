package com.torlelin.image.agent;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.CodeLocation;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.ElementPosition;
import com.torlelin.image.ElementType;
import com.torlelin.image.UiHandler;
import com.torlelin.image.agent.controller.ControllerCallbacks;
import com.torlelin.image.agent.controller.ExecutionConfiguration;
import com.torlelin.image.agent.controller.ReportingLogic;
import com.torlelin.image.search.ElementSearcher;
import com.torlelin.image.search.SearchMode;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.utils.ThreadUtils;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;
import javax.validation.constraints.NotNull;
import org.apache.log4j.Logger;

/**
 * Commands record their outcome in the command context and return response maps. Throwables inside
 * each try become exception responses instead of propagating.
 */
public class Controller implements ControllerInterface, DeviceController,
		ControllerCallbacks {
	static final Logger log = Logger.getLogger(Controller.class.getName());

	ExecutionConfiguration executionConfiguration = new ExecutionConfiguration();
	ReportingLogic reportingLogic;

	private boolean webAutoScroll = true;

	/**
	 * While null, element names are never translated.
	 */
	Project project = null;
	LanguageProperties languageProperties = new LanguageProperties();

	/**
	 * When true, sendText skips waiting for the window to be active.
	 */
	private boolean focused = false;

	int currentWindowId = -1;

	/**
	 * Timeout in milliseconds for searches whose caller gives none.
	 */
	Integer opsTimeout = 10000;

	private boolean onDeviceXPath = false;

	@Override
	public Map<String, ?> verifyIn(String zoneName, String elementName, int matchIndex, String relation,
			String referenceElemetZoneName, String referenceElementLocator,
			int referenceElementOffsetX, int referenceElementOffsetY) {
		try {
			// Only the reference locator is translated. elementName is searched as given.
			String referenceElementName =  modifyElementNameIfNeeded(referenceElementLocator);
			reportingLogic.reportCommand(getSt(), "Verify " + relation.toLowerCase() + " to " + elementName +" can find "+ referenceElementName);

			ElementType elementType = checkZoneAndElement(zoneName, elementName);
			ElementType referenceElementType = checkZoneAndElement(referenceElemetZoneName, referenceElementName);

			if (winActiveWait(getSt())) {
				try {
					//Get Zone using the standard wait for element method 
					getSt().setPosition(
							waitForElementInt(zoneName, elementName, matchIndex, opsTimeout, getWindow(), elementType,  0, getTextColor(), null, CodeLoc.CL0071));
					if (getSt().getPosition() != null){

						// The end window and flag 4 are used only when both offsets are zero and
						// the relation is not "inside".
						boolean calcOffsetXY = referenceElementOffsetX == 0 && referenceElementOffsetY == 0
								&& !relation.equalsIgnoreCase("inside");

						// The first rectangle becomes the search window for the reference element
						// and the second becomes its end window.
						Rectangle[] rectangles = calcPosition1(relation , referenceElementOffsetX, referenceElementOffsetY, 0, 0, calcOffsetXY);

						//Get reference Element using the standard wait for element method 
						getSt().setPosition(
								waitForElementInt(referenceElemetZoneName, referenceElementName, 0, opsTimeout, rectangles[0],
										referenceElementType, calcOffsetXY ? 4 : 0, getTextColor2(), rectangles[1], CodeLoc.CL0072));

						getSt().setStatus(getSt().getPosition() != null);
						getSt().setFound(getSt().isStatus());

						if (getSt().isStatus() == false) {
							getSt().setErrorMessage("Could not find element");
						}
					} else {
						buildElementNotIdentifiedErrorMessage(elementName,null, "search element:");
						getSt().setStatus(false);
					}


				} catch (Exception e) {
					getSt().setErrorMessage("Failed to get zone: " + zoneName + " text");
					getSt().setException(e);
				} 
			}

			// 5 is flags 1|4 without RESPONSE_DEVICE_ACTION, as used by commands that do not act
			// on the device.
			return buildResponse(5);
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to get zone: " + zoneName
					+ " text", 5);
		}
	}

	@Override
	public Map<String, ?> clickTableCell(String tableName, String rowEntry, int rowIndex, String columnEntry, int columnIndex) {
		try {
			String IRowEntry =  modifyElementNameIfNeeded(rowEntry);
			
			reportingLogic.reportCommand(getSt(), "Click on cell: " + IRowEntry + " / " + columnEntry);

			ElementType rowElementType = checkZoneAndElement(tableName, IRowEntry);
			ElementType columnElementType = checkZoneAndElement(tableName, columnEntry);

			if (winActiveWait(getSt())) {
				try {
					//get row element
					ElementPosition rowTextPos = waitForElementInt(tableName, IRowEntry, rowIndex, this.opsTimeout, getWindow(), rowElementType, 0, getTextColor(), null, CodeLoc.CL0073);
					if (rowTextPos != null){
						 //Get Column element
						ElementPosition columnTextPos = waitForElementInt(tableName, columnEntry, columnIndex, this.opsTimeout, getWindow(), columnElementType, 0, getTextColor2(), null, CodeLoc.CL0074);
						if (columnTextPos == null){
							// On a column miss, the position is set to the whole table zone so the
							// report shows where the search ran.
							getSt().setPosition(getZoneController().findZone(tableName, getWindow()));
							getSt().setStatus(false);

							buildElementNotIdentifiedErrorMessage(columnEntry, tableName);								
						} else {

							//If both were found - calculate the click location
							
							Rectangle cellRect = new Rectangle(rowTextPos.getLocation().x, columnTextPos.getLocation().y,
									rowTextPos.getWidth(), columnTextPos.getHeight());

							getSt().setPosition(ElementPosition.fromRectangle(cellRect).withScreen(getScreen(false)).build());
							
							getUiHandler().click(getAppTitle(), currentWindowId , getSt().getPosition().getClickPoint().x, getSt().getPosition().getClickPoint().y, 1, false, executionConfiguration.getDefaultClickDownTime());

							getSt().setStatus(true);
						}
					} else {
						buildElementNotIdentifiedErrorMessage(IRowEntry);
						getSt().setStatus(false);
					}
				} catch (Exception e) {
					getSt().setErrorMessage("Failed to get zone: " + tableName + " text");
					getSt().setException(e);
				} 
			}
			// Clicking acts on the device, so the device action flag is added.
			return buildResponse(1 | ReportingLogic.RESPONSE_DEVICE_ACTION | 4);
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to get zone: " + tableName
					+ " text", 5);
		}
	}

	@Override
	public Map<String, ?> getTableCellText(String tableName, String rowEntry, int rowIndex, String columnEntry, int columnIndex, int width, int height) {
		try {
			String IRowEntry =  modifyElementNameIfNeeded(rowEntry);
			String IColumnEntry = modifyElementNameIfNeeded(columnEntry);
			
			reportingLogic.reportCommand(getSt(), "Get cell content: " + IRowEntry + " / " + IColumnEntry);

			ElementType rowElementType = checkZoneAndElement(tableName, IRowEntry);
			// The column lookups use columnEntry as given. IColumnEntry is used only in the report
			// text.
			ElementType columnElementType = checkZoneAndElement(tableName, columnEntry);

			if (winActiveWait(getSt())) {
				try {
					//Get Row element
					ElementPosition rowTextPos = waitForElementInt(tableName, IRowEntry, rowIndex, this.opsTimeout, getWindow(), rowElementType, 0, getTextColor(), null, CodeLoc.CL0075);
					if (rowTextPos != null){
						//Get Column
						ElementPosition columnTextPos = waitForElementInt(tableName, columnEntry, columnIndex, this.opsTimeout, getWindow(), columnElementType, 0, getTextColor2(), null, CodeLoc.CL0076);
						if (columnTextPos == null){
							getSt().setPosition(getZoneController().findZone(tableName, getWindow()));
							getSt().setStatus(false);
							buildElementNotIdentifiedErrorMessage(columnEntry, tableName);

						} else {

							// A zero width or height defaults to three times the row text size.
							// Row text of 60×20 gives a 180×60 box centred on the row's x and the
							// column's y.
							if (width == 0){
								width = rowTextPos.getWidth() * 3;
							}

							if (height == 0){
								height = rowTextPos.getHeight() * 3;
							}

							Rectangle cellRect = new Rectangle(rowTextPos.getCenter().x - width/2,
									columnTextPos.getCenter().y - height/2, width, height);

							// Moving the box to 0 does not shrink it, so the box is shifted, not
							// cropped. A centre x of 50 with width 180 gives x=0 and width 180.
							if (cellRect.x < 0) {
								cellRect.x = 0;
							}

							if (cellRect.y < 0) {
								cellRect.y = 0;
							}

							// After the left shift, only the right and bottom edges are cut back
							// to the screen size.
							if (cellRect.x + cellRect.width > getSt().getScreen().getWidth()) {
								cellRect.width = getSt().getScreen().getWidth()
										- cellRect.x;
							}

							if (cellRect.y + cellRect.height > getSt().getScreen().getHeight()) {
								cellRect.height = getSt().getScreen().getHeight()
										- cellRect.y;
							}

							getSt().setPosition(ElementPosition.fromRectangle(cellRect).withScreen(getScreen(false)).build());
							getSt().setText(getZoneController().getZoneText(tableName, cellRect));
							
							getSt().setStatus(true);
						}
					} else {
						buildElementNotIdentifiedErrorMessage(IRowEntry);
						getSt().setStatus(false);
					}
				} catch (Exception e) {
					getSt().setErrorMessage("Failed to get zone: " + tableName + " text");
					getSt().setException(e);
				} 
			}
			return buildResponse(5);
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to get zone: " + tableName
					+ " text", 5);
		}
	}

	@Override
	public Map<String, ?> getPosition(String zone, String element) {
		try {

			zone = checkEmptyZoneName(zone);
			element = modifyElementNameIfNeeded(element);
			reportingLogic.reportCommand(getSt(), "Get element " + element + " position" + ((zone != null) ? " in zone " + zone : ""));
			
			try {
				checkZoneAndElement(zone, element);
				if (winActiveWait(getSt())) {
					// The search fills the command's position, which is read below. The text is
					// the click point as "x,y", for example "120,340".
					getSt().setFound(isElementFoundInt(zone, element, 0, CodeLoc.CL0051));
					if (getSt().getPosition() != null){
						getSt().setText(getSt().getPosition().getClickPoint().x + "," + getSt().getPosition().getClickPoint().y);

						getSt().setStatus(true);
					} else {
						buildElementNotIdentifiedErrorMessage(element);

						getSt().setStatus(false);
					}
				}
			} catch (Exception E) {
				getSt().setException(E);
				getSt().setErrorMessage("Unexpected error");
			} 

			return buildResponse(5);
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to get position of element " + element + " at zone " + zone, 5);
		}
	}

	@Override
	public Map<String, ?> deviceAction(String actionName) {
		// checkStop and the report are outside the try, so a stop signal propagates instead of
		// becoming a response.
		checkStop();
		reportingLogic.reportCommand(getSt(), "Device Action: " + actionName);
		UiHandler deviceHelper = getUiHandler();
		try {
			// A false return leaves the status untouched and records the action as unsupported.
			if (!deviceHelper.performDeviceAction(actionName)) {
				getSt().setErrorMessage("Unsupported Operation: " + actionName);
			} else {

				getSt().setStatus(true);
			}

			return buildResponse(1 | ReportingLogic.RESPONSE_DEVICE_ACTION | 4);
		} catch (Throwable e) {
			return buildExceptionResponse(e,
					"Failed to preform device action: " + actionName);
		}
	}

	@Override
	public Map<String, ?> setNetworkConnection(String connectionName,
			Boolean state) {
		checkStop();
		reportingLogic.reportCommand(getSt(), "setConnection: " + connectionName + " to "
				+ state);
		UiHandler deviceHelper = getUiHandler();
		try {
			deviceHelper.setNetworkConnection(connectionName, state);
			getSt().setStatus(true);

			return buildResponse(1 | ReportingLogic.RESPONSE_DEVICE_ACTION | 4);
		} catch (Throwable e) {
			return buildExceptionResponse(e,
					"Failed to preform device setConnection: " + connectionName
							+ " to " + state);
		}
	}

	@Override
	public Map<String, ?> getNetworkConnection(String connectionName) {
		checkStop();
		reportingLogic.reportCommand(getSt(), "get connection: " + connectionName);

		UiHandler deviceHelper = getUiHandler();
		try {
			boolean isConnectionSet = deviceHelper
					.getNetworkConnection(connectionName);
			getSt().setText(Boolean.toString(isConnectionSet));
			getSt().setStatus(true);

			return buildResponse(1 | ReportingLogic.RESPONSE_DEVICE_ACTION | 4);
		} catch (Throwable e) {
			return buildExceptionResponse(e,
					"Failed to preform device getConnection: " + connectionName);
		}
	}

	@Override
	public Map<String, ?> sendText(String text) {
		try {
			checkStop();
			reportingLogic.reportCommand(getSt(), "Send text '" + text + "'");
			// The report shows the text as passed in. Everything after this line, including error
			// messages, sees the converted text.
			text = encryptConvert(text);

			UiHandler deviceHelper = getUiHandler();
			String appName = getAppTitle();
			try {
				getSt().setScreen(getScreen(true));

				// When already focused, the window wait is skipped and false is passed. Otherwise
				// the window is awaited, its result is not checked, and true is passed.
				if (focused) {
					deviceHelper.sendText(text, appName, currentWindowId, false,
							executionConfiguration.getSendTextDelay(),
							executionConfiguration.getSendTextInterval());
				} else {
					winActiveWait(getSt());
					deviceHelper.sendText(text, appName, currentWindowId,
							true, executionConfiguration.getSendTextDelay()
							, executionConfiguration.getSendTextInterval());
				}
				getSt().setStatus(true);

				return buildResponse(1 | ReportingLogic.RESPONSE_DEVICE_ACTION | 4);
			} catch (InternalException e) {
				if (!verifyDeviceConnected(appName)){
					getSt().setErrorMessage(getSt().getErrorMessage() + ". The device is offline");
					// An offline device changes the cause to DEVICE_INTERACTION before the
					// exception is rethrown.
					e.setCauseId(InternalException.DEVICE_INTERACTION);
				}

				String notSupportedText = textForNotSupportedOperationException(e);

				// When the operation is not supported, the message gives that reason instead of
				// the exception message.
				if (notSupportedText != null){
					text = "'" + text + "'" + (notSupportedText != null ? " - " + notSupportedText: "");
					getSt().setErrorMessage("Failed to send "+text+".");
				}else {
					getSt().setErrorMessage("Failed to send "+text+": "+e.getMessage());
				}

				// Rethrown so the outer catch builds the exception response.
				throw e;
			} catch (Exception e) {
				getSt().setException(e);
				if (!verifyDeviceConnected(appName)){
					getSt().setErrorMessage(getSt().getErrorMessage() + ". The device is offline");
				}
				getSt().setErrorMessage("Failed to send " + text + ".");
				throw e;
			}
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to send text " + text);
		}
	}

	// Verifications method start
	@Override
	public Map<String, ?> verifyElementFound(String zone, String element,
			int index) {
		String locator = modifyElementNameIfNeeded(element);
		reportingLogic.reportCommand(getSt(), "Verify '" + locator + "' is found in zone '" + zone + "' index " + index);
		try {
			ElementType elementType = checkZoneAndElement(zone, locator);
			if (winActiveWait(getSt())) {
				boolean showLink = false;

				// Try to handle links in case of a web element
				if (locator != null && locator.toLowerCase().startsWith("nclick:") && elementType.equals(ElementType.WEB)){
					showLink = true;
					locator = locator.substring("nclick:".length());
					log.debug("Will use nclick");
				}

				zone = checkEmptyZoneName(zone);

				getSt().setPosition(
						waitForElementInt(zone, locator, index, this.opsTimeout,
								getWindow(), elementType,  showLink ? 2 : 0, getTextColor(), null, CodeLoc.CL0077));

				getSt().setFound(getSt().getPosition() != null);
				getSt().setStatus(getSt().isFound());

				if (getSt().isStatus() == false) {
					// An error message already set by the search is kept in place of the generic
					// one.
					buildErrorMessage(getSt().getErrorMessage() !=null ? getSt().getErrorMessage() : "Element " + locator
							+ " wasn't found");
				}
			}
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Error in finding element: "
					+ locator, 5);
		}
		// The zone has been normalised by this point. A found element in the "WEB" zone adds the
		// web element flag to the response.
		if ("WEB".equalsIgnoreCase(zone) && getSt().isFound()){
			return buildResponse(5 | ReportingLogic.RESPONSE_WEB_ELEMENT);
		}
		return buildResponse(5);
	}

	/**
	 * Translation applies only when a project is loaded. Names without a translation are returned
	 * unchanged.
	 */
	final String modifyElementNameIfNeeded(String elementName){
		if (project == null){
			return elementName;
		}

		if(languageProperties.hasTranslation(elementName)){
			return languageProperties.getTranslation(elementName);
		}
		return elementName;
	}

	@Override
	public Map<String, ?> verifyElementNotFound(
			String zone, String element, int index) {
		String locator = modifyElementNameIfNeeded(element);
		reportingLogic.reportCommand(
				getSt(),
				"Verify '" + locator + "'" + (zone != null ? " in zone " + zone : "") + ", index: " + index
				+ ", is not found");
		try {
			ElementType elementType = checkZoneAndElement(zone, locator);
			if (winActiveWait(getSt())) {

				boolean showLink = false;

				// Try to handle links in case of a web element
				if (locator != null && locator.toLowerCase().startsWith("nclick:") && elementType.equals(ElementType.WEB)){
					showLink = true;
					locator = locator.substring("nclick:".length());
					log.debug("Will use nclick");
				}
				
				zone = checkEmptyZoneName(zone);

				// A 1 ms timeout makes this one immediate check rather than a wait for the element
				// to appear.
				getSt().setPosition(
						waitForElementInt(zone, locator, index, 1,
								getWindow(), elementType,  showLink ? 2 : 0, getTextColor(),
								null, CodeLoc.CL0078));
				getSt().setFound(getSt().getPosition() != null);
				getSt().setStatus(getSt().isNotFound());

				if (getSt().isStatus() == false) {
					getSt().setErrorMessage("Element " + locator + " was found");
				} else {
					// A passing "not found" result carries no exception left over from the search.
					getSt().setException(null);
				}
			}
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Error in finding element: "
					+ locator, 5);
		}
		return buildResponse(5);
	}

	// Verification method end

	// Query Methods
	@Override
	public Map<String, ?> waitForElement(String zone, String element,
			int index, int timeout) {

		CommandContext ct = new CommandContext();

		try {
			// This command reports through its own context, ct, and the results are built from ct.
			disableSt();

			ElementPosition pos = waitForElementPosition(zone, element, index, timeout, ct, CodeLoc.CL0080);

			if (pos != null){
				ct.setElementBounds(new Rectangle(pos.getLocation(), new Dimension(pos.getWidth(), pos.getHeight())));
			}

			return buildResponseWithSt(ct, 5);
		} catch (Throwable e) {
			return buildExceptionResponseWithSt(ct, e, "Failed to wait for element " + element, 5);
		}

	}

	ElementPosition waitForElementPosition(
			String zone, String element, int index, int timeout, CommandContext ct, CodeLoc loc) {

		checkStop();

		String locator =  modifyElementNameIfNeeded(element);

		reportingLogic.reportCommand(ct, "Wait for '" + locator + "' in zone " + zone + ", timeout: " + timeout);

		ElementType elementType = checkZoneAndElement(zone, locator);

		boolean showLink = false;

		// Try to handle links in case of a web element
		if (locator != null && locator.toLowerCase().startsWith("nclick:") && elementType.equals(ElementType.WEB)){
			showLink = true;
			locator = locator.substring("nclick:".length());
			log.debug("Will use nclick");
		}

		if (winActiveWait(ct)) {

			ct.setPosition(waitForElementIntWithSt(zone, locator, index, timeout, getWindow(), elementType, false,
					getTextColor(), showLink , false, null, false, ct, loc));

			ct.setFound(ct.getPosition() != null);
			setStatusTextFound(ct);
			// Status is true even when nothing was found. Callers must read the found flag, and
			// the position is null if the window never became active.
			ct.setStatus(true);

		}

		return ct.getPosition();
	}

	private void setStatusTextFound(CommandContext ct) {
		// Gives "Found: true", or "Found: false. <error>" when an error message exists.
		ct.setText("Found: " + ct.isFound()+  (ct.getErrorMessage() != null ? ". " +  ct.getErrorMessage(): ""));
	}

	@Override
	public Map<String, ?> waitForElementToVanish(String zone,
			String element, int index, int timeout) {
		try {
			checkStop();

			element = modifyElementNameIfNeeded(element);
			reportingLogic.reportCommand(getSt(), "Wait for '" + element + "' in zone " + zone + " to vanish, timeout: " + timeout);

			ElementType elementType = checkZoneAndElement(zone, element);

			boolean showLink = false;

			// Try to handle links in case of a web element
			if (element != null && element.toLowerCase().startsWith("nclick:") && elementType.equals(ElementType.WEB)){
				showLink = true;
				element = element.substring("nclick:".length());
				log.debug("Will use nclick");
			}

			if (winActiveWait(getSt())) {

				long startTime = System.currentTimeMillis();
				do {

					checkStop();

					// A timeout of 0 makes each call a single search, and this loop does the
					// waiting.
					getSt().setPosition(
							waitForElementInt(zone, element, index, 0,
									getWindow(), elementType, showLink ? 2 : 0, getTextColor(),
									null, CodeLoc.CL0081));
					if (getSt().getPosition() == null) {
						// Here "found" means the element has vanished, so the text below reads
						// "Vanished: true".
						getSt().setFound(true);
						getSt().setStatus(true);
						break;
					} else {
						// The timeout is checked only after a poll still sees the element, so the
						// element gets one more poll after the deadline. The total wait can exceed
						// timeout by up to one second of sleep plus the search time.
						if (System.currentTimeMillis() - startTime > timeout) {
							getSt().setFound(false);
							// A timeout is not a failure: status stays true and the outcome is
							// carried by found=false.
							getSt().setStatus(true);
							break;
						}
						// Wait between polls: the elapsed time rounded down to 100 ms, kept within 100 ms to one second
						long sleepTime = System.currentTimeMillis()
								- startTime;
						if (sleepTime < 100) {
							sleepTime = 100;
						} else if (sleepTime > 1000) {
							sleepTime = 1000;
						} else {
							// For example, 50 ms elapsed sleeps 100, 350 ms sleeps 300, and 1500
							// ms sleeps 1000. The first pass always sleeps 100.
							sleepTime = (sleepTime / 100) * 100;
						}
						ThreadUtils.sleep(sleepTime);
					}
				} while (true);
				getSt().setText("Vanished: " + getSt().isFound());

			}
			return buildResponse(5);
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to wait for element " + element, 5);
		}
	}

	@Override
	public Map<?, Object> waitForElementToAppear(String zoneName,
			String locatorName, int locatorIndex, int timeout, Rectangle window,
			ElementType elementType, boolean onlyMatchTextBegin,
			String fontColor, boolean alsoFindLinks, boolean fromAndTo,
			Rectangle toWindow) {
		// The position, possibly null, is returned under the key "pos", searched on the first
		// screen.
		ElementPosition pos = waitForElementIntWithSt(zoneName, locatorName, locatorIndex, timeout, window,
				elementType, onlyMatchTextBegin, fontColor, alsoFindLinks,
				fromAndTo, toWindow, false, getSt(), CodeLoc.CL0009);
		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("pos", pos);
		return result;
	}

	// Flag bits: 1 only match text begin, 2 also find links, 4 from and to, 8 second screen
	final ElementPosition waitForElementInt(
			String zoneName, String locatorName, int locatorIndex, int timeout, Rectangle window,
			ElementType elementType, int showLinkAndStartTimeout, String fontColor, Rectangle toWindow,
			CodeLocation loc) {
		return waitForElementIntWithSt(zoneName, locatorName, locatorIndex, timeout, window, elementType,
				(showLinkAndStartTimeout & 1) != 0, fontColor, (showLinkAndStartTimeout & 2) != 0,
				(showLinkAndStartTimeout & 4) != 0, toWindow, (showLinkAndStartTimeout & 8) != 0, getSt(), loc);
	}

	@NotNull
	private ElementPosition waitForElementIntWithSt(
			String zoneName, String locatorName, int locatorIndex, int timeout, Rectangle window,
			ElementType elementType, boolean onlyMatchTextBegin,
			String fontColor, boolean alsoFindLinks, boolean fromAndTo,
			Rectangle toWindow, boolean secondScreen, CommandContext ct, CodeLocation loc) {

		ElementWaitTask task = new ElementWaitTask(this, zoneName, locatorName, locatorIndex, timeout, window, elementType,
				onlyMatchTextBegin, fontColor, alsoFindLinks, fromAndTo, toWindow, secondScreen, ct, loc);

		return task.execute();
	}

	final Rectangle fixWindowByLegacyMode(Rectangle ww) {
		// In legacy search mode, a window equal to the full window becomes null. Any other window
		// is kept.
		if (SearchMode.LEGACY_MODE.equals(ElementSearcher.getInstance().getMode())
				&& getWindow().equals(ww)) {
			ww = null;
		}
		return ww;
	}

	/**
	 * Names that do not start with "xpath" (any case) are always identified on the device. An
	 * xpath name is identified on the device only when onDeviceXPath is set, the query is non-null
	 * and the query mentions none of the listed attributes. With the flag set and a null query the
	 * result is false.
	 */
	final boolean isOnDeviceIdentification(String elementName, String elementQuery){
		boolean isOnDevice = true;
		if ((elementName != null) && elementName.toLowerCase().startsWith("xpath") ){
			isOnDevice = false;
			if (onDeviceXPath) {
				log.info("On device XPath was set to true");
				if (elementQuery != null) {
					// These are plain substring tests, so "@x" also rules out any attribute
					// starting with x, and "@text" also rules out "@textContent".
					if (!elementQuery.contains("@onScreen") && !elementQuery.contains("@top")
							&& !elementQuery.contains("@css")
							&& !elementQuery.contains("@width")
							&& !elementQuery.contains("@height")
							&& !elementQuery.contains("@x")
							&& !elementQuery.contains("@y")
							&& !elementQuery.contains("@hidden")
							&& !elementQuery.contains("@text")
							&& !elementQuery.contains("@nodeName")) {
						isOnDevice = true;
					} else {
						log.info("Will not use on device XPath due to xpath competabilities");
						isOnDevice = false;
					}
				}
			}
		}

		return isOnDevice;
	}

	final ElementPosition getObjPositionByKVP(
			String zoneName, String locatorName, int locatorIndex, Rectangle window, boolean onlyMatchTextBegin,
			boolean fromAndTo, UiHandler deviceHelper,
			String identificationStrategy, String searchQuery, CodeLocation loc) {

		HybridWebElement hybridObject;
		// An element supplied by a mobile listener takes precedence, and the device is searched
		// only when there is none.
		hybridObject = (HybridWebElement) checkMobileListeners(window, zoneName, loc, locatorName);
		
		if (hybridObject == null){			
			hybridObject = (HybridWebElement) deviceHelper.findElement(executionConfiguration.getSearchContext(), 0,
				identificationStrategy, searchQuery, locatorIndex, onlyMatchTextBegin, window, fromAndTo, webAutoScroll);
		}

		
		if (hybridObject != null) {
			org.openqa.selenium.Point loc1 = hybridObject.getLocation();
			org.openqa.selenium.Dimension dim = hybridObject.getSize();

			org.openqa.selenium.Point winOffset = hybridObject.getWebViewElement().getLocation();
			org.openqa.selenium.Dimension winSize = hybridObject.getWebViewElement().getSize();

			return ElementPosition
					.builder()
					.withLocation(loc1.x, loc1.y)
					.withWidth(dim.width)
					.withHeight(dim.height)
					.withClickPoint(
							loc1.x + dim.width / 2,
							getScreenLimitation(winOffset.x, winSize.getWidth(),
									deviceHelper.getScreenWidth()),
							loc1.y + dim.height / 2,
							getScreenLimitation(winOffset.y,
									winSize.getHeight(), deviceHelper.getScreenHeight()))
					.withElement(hybridObject).build();
		}

		// This throws rather than returning null, so a miss reaches callers as
		// ELEMENT_IDENTIFICATION.
		throw new InternalException(null, "Element " + locatorName + " was not found", InternalException.ELEMENT_IDENTIFICATION);
	}


}
