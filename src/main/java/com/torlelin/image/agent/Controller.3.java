package com.torlelin.image.agent;

import com.torlelin.device.Device;
import com.torlelin.device.DevicePlatform;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.NodeListDevice;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.DeviceFinder;
import com.torlelin.image.ElementType;
import com.torlelin.image.UiHandler;
import com.torlelin.image.ZoneElement;
import com.torlelin.image.agent.android.adb.screen.ui.WebDump;
import com.torlelin.image.agent.appiphone.uinative.NativeUiHelper;
import com.torlelin.image.agent.controller.ControllerCallbacks;
import com.torlelin.image.agent.controller.ExecutionConfiguration;
import com.torlelin.image.agent.controller.ReportingLogic;
import com.torlelin.image.ocr.OcrHelper;
import com.torlelin.utils.JSResult;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.openqa.selenium.WebElement;

public class Controller implements ControllerInterface, ControllerActions, ControllerCallbacks {

	static final Logger log = Logger.getLogger(Controller.class.getName());
	ExecutionConfiguration executionConfiguration = new ExecutionConfiguration();
	ReportingLogic reportingLogic;

	private int appX = -1;
	private int appY = -1;
	private int appWidth = -1;
	private int appHeight = -1;
	int currentWindowId = -1;
	Integer opsTimeout = 10000;

	public Map<String, ?> maximize() {

		try {

			reportingLogic.logStep(getSt(), "Maximize window");

			getUiHandler().maximizeWindow(getAppTitle(), currentWindowId);

			// The screen is captured even when the window never becomes active. In that case the
			// status stays unset.
			if (winActiveWait(getSt())) {
				getSt().setStatus(true);
			}

			getSt().setScreen(getScreen(false));


			return buildResponse(5);
		} catch (Throwable e) {

			return buildExceptionResponse(e, "Failed to maximize window");
		}
	}

	final ElementType checkZoneAndElement(String zoneName, String elementName) {
		checkStop();

		if (getZoneController().getFinder() == null) {

			getZoneController().setFinder(DeviceFinder.getInstance().findWindow(getAppTitle()));
		}

		// The TEXT, NATIVE and WEB names are checked before the null test, so a null zone falls
		// through to "default". Neither these names nor "runtime" need an element name.
		if ("TEXT".equalsIgnoreCase(zoneName)) {
			log.debug("Will use OCR");
			return ElementType.OCR;
		}

		if ("NATIVE".equalsIgnoreCase(zoneName)) {
			log.debug("Will use NATIVE");
			return ElementType.NATIVE;
		}

		if ("HYBRID".equalsIgnoreCase(zoneName) || "WEB".equalsIgnoreCase(zoneName)) {
			return ElementType.WEB;
		}

		if (zoneName == null || zoneName.isEmpty()) {
			log.debug("Zone name was set to default");
			zoneName = "default";
		}

		if ("runtime".equalsIgnoreCase(zoneName)) {

			return ElementType.ELEMENT;
		}

		if (elementName == null || elementName.isEmpty()) {
			throw new InternalException(null, "Element wasn't set", InternalException.USER_INPUT_ERROR);
		}

		// Complex elements take precedence: one complex entry makes the whole lookup COMPLEX, even
		// when plain ones exist. Compositions are tried only when no element matches.
		List<ZoneElement> els = getZoneController().getElements(zoneName, elementName);
		for (ZoneElement element : els) {
			if (element.isComplex()) {
				log.debug("Will use Complex");
				return ElementType.COMPLEX;
			}
		}

		if (els.size() > 0) {
			log.debug("Will use Element");
			return ElementType.ELEMENT;
		}

		if (getZoneController().hasComposition(zoneName, elementName, false)) {
			log.debug("Will use Composition2");
			return ElementType.COMPOSE;
		}

		throw new InternalException(null, "Object repository doesn't contain: " + zoneName + "\\" + elementName, InternalException.USER_INPUT_ERROR);
	}

	@Override
	public Map<String, ?> setReporter(String reportServer, String projectName) {

		return setReporter(reportServer, projectName, null);
	}

	@Override
	public Map<String, ?> setReporter(String reportServer, String projectName, String testName) {

		// A fresh context is used here instead of getSt().
		CommandContext st = new CommandContext();
		disableSt();

		reportingLogic.prepareReport();

		// The name is logged before checkEmptyZoneName changes it, so a null test name is logged
		// as "null".
		reportingLogic.logStep(st, "Start test " + testName);

		testName = checkEmptyZoneName(testName);

		resetMonitoringData();

		return reportingLogic.startReport(reportServer, projectName, testName, st, getAppTitle(), getUiHandler());
	}

	// Getters section
	@Override
	public Map<String, ?> getText(String zoneName) {

		try {
			reportingLogic.logStep(getSt(), "Get text from zone " + zoneName);

			boolean isReady = winActiveWait(getSt());

			getSt().setScreen(getScreen(false));
			if (isReady) {
				try {

					UiHandler uiHandler = getUiHandler();

					if ("TEXT".equalsIgnoreCase(zoneName)) {

						getSt().setText(OcrHelper.getInstance().recognize(getScreenInFullQuality().getImage(), getWindow(),
								getOcrZoom(), isOcrProcessAll(), getTextColor() != null,
								getOcrTrainingPath(), getTextColor(), getSensitivity(), null, executionConfiguration.getLanguage()));
						getSt().setStatus(true);

					} else if ("NATIVE".equalsIgnoreCase(zoneName)) {
						
						// On Android with the automator available, a failed lookup is retried
						try {
							DumpNode dump = uiHandler.findNode(CodeLoc.CL0128, new String[]{"@text"});
							if (dump != null){
								getSt().setText(NativeUiHelper.nodeToText(dump));
								getSt().setStatus(true);
							}
						} catch (Exception e){
							if (uiHandler.getDeviceType() == DevicePlatform.ANDROID && uiHandler.isAutomatorAvailable()){
								getSt().setText(NativeUiHelper.nodeToText(uiHandler.findNode(CodeLoc.CL0129, new String[]{"@text"})));
								getSt().setStatus(true);
							} else {
								throw e;
							}
						}

					} else if ("HYBRID".equalsIgnoreCase(zoneName) || "WEB".equalsIgnoreCase(zoneName)) {

						WebElement element = uiHandler.findWebElement(executionConfiguration.getWebXpath(), 0, null);
						// This yields the innerText of the first document child that has a tag
						// name, or '<empty>' when there is none.
						String cmd = "result = '<empty>'; for( var i = 0; i < document.childNodes.length; i++) { if(document.childNodes[i].tagName) {result = document.childNodes[i].innerText; break;}}";
						if (uiHandler.getDeviceType() == DevicePlatform.WP8) {
							// On WP8 the text is built by walking body child nodes, skipping
							// script, noscript and style elements and joining the text nodes.
							cmd = "result='<empty>';function getTextRecursive(element){var text=[];var self=arguments.callee;var el,els=element.childNodes;for(var i=0,iLen=els.length;i<iLen;i++){el=els[i];if(el.nodeType==1&&el.tagName&&el.tagName.toLowerCase()!='script'&&el.tagName.toLowerCase()!='noscript'&&el.tagName.toLowerCase()!='style'){text.push(self(el));}else if(el.nodeType==3){text.push(el.data);}}return text.join('');}result=getTextRecursive(document.body);";
						}

						String scriptResult = uiHandler.executeScript(element, 0, cmd,opsTimeout);
						getSt().setScriptContext(uiHandler.getScriptContext());



						JSResult result;
						try {
							result = JSResult.createJSResult(scriptResult);
						} catch (Exception e) {
							log.warn("failed to create JSResult from :"+ scriptResult,e);
							result = JSResult.createJSResult(StringEscapeUtils.unescapeJson(scriptResult));
						}




						getSt().setText(result.getResult());
						getSt().setStatus(result.isSucceed());

					} else {
						// Any other name is treated as an object-repository zone and read across
						// the whole window.
						getSt().setText(getZoneController().getZoneText(zoneName, getWindow()));
						getSt().setStatus(true);
					}

				} catch (Exception e) {
					e.printStackTrace();
					getSt().setErrorMessage("Failed to get zone " + zoneName + " text");
					getSt().setException(e);
				}
			}

			return buildResponse(5);
		} catch (Throwable e) {

			return buildExceptionResponse(e, "Failed to get zone " + zoneName + " text", 5);
		}
	}

	@Override
	public Map<String, ?> getAllZonesWithElement(String elementName) {

		reportingLogic.logStep(getSt(), "Get all zones with element");
		List<String> zones = getZoneController().getZonesWithElement(elementName);
		getSt().setStatus(true);

		// The zones are joined with commas and no spaces. An empty list gives an empty text with
		// status true.
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < zones.size(); i++) {
			if (i != 0) {
				text.append(",");
			}
			text.append(zones.get(i));
		}
		getSt().setText(text.toString());

		return buildResponse(5);
	}

	@Override
	public Map<String, ?> getTextIn(String zoneName, String elementName, int timeout, String direction, int width, int height) {
		return getTextIn(zoneName, elementName, timeout, zoneName, direction, width, height);
	}

	@Override
	public Map<String, ?> getTextIn(String zoneName, String elementName, int timeout, String resultZoneName, String direction, int width, int height) {
		return getTextIn(zoneName, elementName, timeout, resultZoneName, direction, width, height, 0, 0);
	}

	@Override
	public Map<String, ?> getTextIn(String zoneName, String elementName, int timeout, String resultZoneName, String direction, int width, int height, int x, int y) {
		try {
			elementName = modifyElementNameIfNeeded(elementName);

			// Direction is lower-cased here before it is validated, so a null direction throws and
			// ends in the exception response.
			reportingLogic.logStep(getSt(), "Get text from zone " + resultZoneName + ", " + direction.toLowerCase() + " to " + zoneName + ":" + elementName);

			// The zone is checked before the direction, so a repository error is reported first.
			ElementType zone = checkZoneAndElement(zoneName, elementName);

			if (direction.isEmpty()) {
				throw new InternalException(null, "Direction should be set to: up, down, left, right or inside", InternalException.USER_INPUT_ERROR);
			}

			if (!(direction.equalsIgnoreCase("up")
					|| direction.equalsIgnoreCase("down")
					|| direction.equalsIgnoreCase("left")
					|| direction.equalsIgnoreCase("right")
					|| direction.equalsIgnoreCase("inside"))) {
				throw new InternalException(null, "Direction should be set to: up, down, left, right or inside", InternalException.USER_INPUT_ERROR);
			}

			boolean isReady = winActiveWait(getSt());

			if (isReady) {
				try {

					UiHandler uiHandler = getUiHandler();
					getSt().setFoundElement(waitForElementInt(zoneName, elementName, timeout, opsTimeout, getWindow(), zone, 0, getTextColor(), null,CodeLoc.CL0066));

					if (getSt().getFoundElement() != null) {

						// The element bounds are copied here because calcPosition1 replaces them
						// on the found element with the search area.
						Rectangle r1 = new Rectangle(getSt().getFoundElement().getLocation().x, getSt().getFoundElement().getLocation().y, getSt().getFoundElement().getWidth(), getSt().getFoundElement().getHeight());

						// True only when width and height are both 0 and the direction is not
						// "inside". Then the result search uses the edge strip instead of the
						// sized area.
						boolean shouldUseSecondRect = !((width != 0 || height != 0) || direction.equalsIgnoreCase("inside"));

						Rectangle[] rects = calcPosition1(direction, width, height, x, y, shouldUseSecondRect);

						if ("TEXT".equalsIgnoreCase(resultZoneName)) {

							OcrHelper ocrHelper = OcrHelper.getInstance();
							getSt().setText(ocrHelper.recognize(getScreenInFullQuality().getImage(), rects[0], getOcrZoom(), isOcrProcessAll(),
									getTextColor2() != null, getOcrTrainingPath(), getTextColor2(), getSensitivity(), null, executionConfiguration.getLanguage()));
							getSt().setStatus(true);

						} else if ("NATIVE".equalsIgnoreCase(resultZoneName)) {

							// With a native node and the automator, only that node's subtree is
							// searched for text.
							if (getSt().getFoundElement().getNativeNode() != null && getSt().isAutomator()) {
								List<DumpNode> nodes = new ArrayList<>();
								NodeCollector.collect(getSt().getFoundElement().getNativeNode(), nodes);
								getSt().setText(NativeUiHelper.nodeListToText(nodes, shouldUseSecondRect ? rects[1] : rects[0], shouldUseSecondRect, r1, true));
								getSt().setStatus(true);

							} else if (getSt().getSearchElement() != null && "inside".equalsIgnoreCase(direction)) {

								getSt().setText(NativeUiHelper.nodeToText(getSt().getSearchElement()));
								getSt().setStatus(true);

							} else {

								// Otherwise the whole screen's nodes are collected: from the node
								// list when the device offers one and is ready, else from a root
								// lookup.
								List<DumpNode> list = new ArrayList<>();
								if (uiHandler instanceof NodeListDevice && uiHandler.isReady(0L)) {
									list = uiHandler.getListNodes(null, null);
								} else {

									NodeCollector.collect(uiHandler.findNode(CodeLoc.CL0127, new String[0]), list);
								}
								// A null node list leaves the status unset.
								if (list != null) {

									getSt().setText(NativeUiHelper.nodeListToText(list, shouldUseSecondRect ? rects[1] : rects[0], shouldUseSecondRect, r1, true));
									getSt().setStatus(true);
								}
							}
						} else if ("HYBRID".equalsIgnoreCase(resultZoneName) || "WEB".equalsIgnoreCase(resultZoneName)) {

							// The web dump is taken from the handler, which must be a Device here,
							// or the cast fails and the outer catch records it.
							WebDump webDump = HybridWebElement.createWebDump((Device) uiHandler, "");
							getSt().setText(NativeUiHelper.webDumpToText(webDump, shouldUseSecondRect ? rects[1] : rects[0], shouldUseSecondRect, r1));
							getSt().setStatus(true);

						} else {
							// Repository zones are read only inside the search area, never the
							// strip.
							getSt().setText(getZoneController().getZoneText(resultZoneName, rects[0]));
							getSt().setStatus(true);
						}
					} else {
						buildElementNotIdentifiedErrorMessage(elementName);
						getSt().setText("");
						getSt().setStatus(false);
					}

				} catch (Exception e) {
					getSt().setErrorMessage("Failed to get zone: " + zoneName + " text");
					getSt().setException(e);
				}
			}

			return buildResponse(5);

		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to get zone: " + zoneName + " text", 5);
		}
	}

	// Moves the found element to the search area in the given direction and returns
	// that area and the strip between the element and the window edge
	final Rectangle[] calcPosition1(String direction, int width, int height, int xOffset, int yOffset, boolean shouldUseSecondRect) {

		// Each branch fills r1..r4 as left, top, right and bottom of the search area, and l1..l4
		// as x, y, width and height of the strip between the element and the window edge. A value
		// left at -1 only survives for an unknown direction, and the clamps below then turn r1 and
		// r2 into 0.
		int r1 = -1, r2 = -1, r3 = -1, r4 = -1;
		int l1 = -1, l2 = -1, l3 = -1, l4 = -1;

		if (direction.toLowerCase().equals("right")) {

			// Example for "right", element at (100,50) size 40x20, window x 0 width 800, no
			// offsets and width and height 0: r1=140, r3=800, r2=30, r4=90. The area is
			// (140,30,660,60), one element height above and below. The strip is (140,50,660,20).
			r1 = getSt().getFoundElement().getLocation().x + getSt().getFoundElement().getWidth() + xOffset;

			if (width <= 0) {
				r3 = appX + appWidth;
			} else {
				r3 = r1 + width + xOffset;
			}

			if (height <= 0) {
				r2 = (getSt().getFoundElement().getLocation().y - getSt().getFoundElement().getHeight()) + yOffset;
				r4 = (getSt().getFoundElement().getLocation().y + getSt().getFoundElement().getHeight() * 2) + yOffset;
			} else {
				// A positive height centres a band of that height on the element. With height 30
				// in the example above, r2=45 and r4=75.
				r2 = (getSt().getFoundElement().getLocation().y + getSt().getFoundElement().getHeight() / 2 - height / 2) + yOffset;
				r4 = (getSt().getFoundElement().getLocation().y + getSt().getFoundElement().getHeight() / 2 + height / 2) + yOffset;
			}

			l1 = getSt().getFoundElement().getLocation().x + getSt().getFoundElement().getWidth();
			l2 = getSt().getFoundElement().getLocation().y;

			l3 = (appX + appWidth) - l1;
			l4 = getSt().getFoundElement().getHeight();

		} else if (direction.toLowerCase().equals("left")) {

			r3 = getSt().getFoundElement().getLocation().x + xOffset;

			if (width <= 0) {
				r1 = 0;
			} else {
				r1 = r3 - width + xOffset;
			}

			if (height <= 0) {
				r2 = (getSt().getFoundElement().getLocation().y - getSt().getFoundElement().getHeight()) + yOffset;
				r4 = (getSt().getFoundElement().getLocation().y + getSt().getFoundElement().getHeight() * 2) + yOffset;
			} else {
				r2 = (getSt().getFoundElement().getLocation().y + getSt().getFoundElement().getHeight() / 2 - height / 2) + yOffset;
				r4 = (getSt().getFoundElement().getLocation().y + getSt().getFoundElement().getHeight() / 2 + height / 2) + yOffset;
			}

			l1 = 0;
			l2 = getSt().getFoundElement().getLocation().y;

			l3 = getSt().getFoundElement().getLocation().x;
			l4 = getSt().getFoundElement().getHeight();

		} else if (direction.toLowerCase().equals("up")) {

			r4 = getSt().getFoundElement().getLocation().y + yOffset;

			if (height <= 0) {
				r2 = 0;
			} else {
				r2 = r4 - height + yOffset;
			}

			if (width <= 0) {
				r1 = (getSt().getFoundElement().getLocation().x - getSt().getFoundElement().getWidth()) + xOffset;
				r3 = (getSt().getFoundElement().getLocation().x + getSt().getFoundElement().getWidth() * 2) + xOffset;
			} else {
				r1 = (getSt().getFoundElement().getLocation().x + getSt().getFoundElement().getWidth() / 2 - width / 2) + xOffset;
				r3 = (getSt().getFoundElement().getLocation().x + getSt().getFoundElement().getWidth() / 2 + width / 2) + xOffset;
			}

			l1 = getSt().getFoundElement().getLocation().x;
			l2 = 0;

			l4 = getSt().getFoundElement().getLocation().y;
			l3 = getSt().getFoundElement().getWidth();

		} else if (direction.toLowerCase().equals("down")) {

			r2 = getSt().getFoundElement().getLocation().y + getSt().getFoundElement().getHeight() + yOffset;

			if (height <= 0) {
				r4 = appY + appHeight;
			} else {
				r4 = r2 + height + yOffset;
			}

			if (width <= 0) {
				r1 = (getSt().getFoundElement().getLocation().x - getSt().getFoundElement().getWidth()) + xOffset;
				r3 = (getSt().getFoundElement().getLocation().x + getSt().getFoundElement().getWidth() * 2) + xOffset;
			} else {
				r1 = (getSt().getFoundElement().getLocation().x + getSt().getFoundElement().getWidth() / 2 - width / 2) + xOffset;
				r3 = (getSt().getFoundElement().getLocation().x + getSt().getFoundElement().getWidth() / 2 + width / 2) + xOffset;
			}

			l1 = getSt().getFoundElement().getLocation().x;
			l2 = getSt().getFoundElement().getLocation().y + getSt().getFoundElement().getHeight();

			l4 = appY + appHeight - l2;
			l3 = getSt().getFoundElement().getWidth();

		} else if (direction.toLowerCase().equals("inside")) {

			// "inside" pads 2 px before the element and 4 px after it, so a 40 px wide element
			// gives a 46 px wide area. The size arguments replace the element size only when both
			// are non-zero.
			r1 = getSt().getFoundElement().getLocation().x + xOffset - 2;
			r2 = getSt().getFoundElement().getLocation().y + yOffset - 2;
			if ((width == 0) || (height == 0)) {
				r3 = getSt().getFoundElement().getLocation().x + xOffset + getSt().getFoundElement().getWidth() + 4;
				r4 = getSt().getFoundElement().getLocation().y + yOffset + getSt().getFoundElement().getHeight() + 4;
			} else {
				r3 = getSt().getFoundElement().getLocation().x + xOffset + width + 4;
				r4 = getSt().getFoundElement().getLocation().y + yOffset + height + 4;
			}
		}

		// Only the right and bottom edges are capped to the window. The left and top edges are
		// floored at 0, not at appX or appY.
		if (r3 > appX + appWidth) {
			r3 = appX + appWidth;
		}
		if (r4 > appY + appHeight) {
			r4 = appY + appHeight;
		}
		if (r1 < 0) {
			r1 = 0;
		}
		if (r2 < 0) {
			r2 = 0;
		}
		if (l3 < 0) {
			l3 = 0;
		}
		if (l4 < 0) {
			l4 = 0;
		}

		// This overwrites the found element in place, so afterwards getFoundElement() is the
		// search area and no longer the element. Callers must read the element bounds before
		// calling.
		getSt().getFoundElement().setLocation(new Point(r1, r2));
		getSt().getFoundElement().setWidth(r3 - r1);
		getSt().getFoundElement().setHeight(r4 - r2);

		Rectangle r = new Rectangle(r1, r2, getSt().getFoundElement().getWidth(), getSt().getFoundElement().getHeight());
		Rectangle line = new Rectangle(l1, l2, l3, l4);

		log.info("D: " + direction + ", w: " + width + ", h: " + height + ", x: " + xOffset + ", y: " + yOffset + ", R: " + r);

		log.info("Line: " + line);

		// The highlight shows the strip only when no size was given and the direction is not
		// "inside". Otherwise it shows the search area.
		if (shouldUseSecondRect) {
			getSt().setHighlight(line);
		} else {
			getSt().setHighlight(r);
		}

		// Index 0 is always the search area and index 1 the edge strip. Callers pick between them
		// with shouldUseSecondRect.
		return new Rectangle[]{r, line};
	}

	@Override
	public Map<String, ?> clickIn(String zoneName, String elementName, int timeout, String direction, String resultElementName, int width, int height) {
		return clickIn(zoneName, elementName, timeout, direction, zoneName, resultElementName, width, height);
	}

	@Override
	public Map<String, ?> clickIn(String zoneName, String elementName, int timeout, String direction, String resultZoneName, String resultElementName, int width, int height) {
		return clickIn(zoneName, elementName, timeout, direction, resultZoneName, resultElementName, width, height, 1);
	}

	@Override
	public Map<String, ?> clickIn(String zoneName, String elementName, int timeout, String direction, String resultZoneName, String resultElementName, int width, int height, int clickLimit) {
		return clickIn(zoneName, elementName, timeout, direction, resultZoneName, resultElementName, 0, width, height, clickLimit);
	}

	@Override
	public Map<String, ?> clickIn(String zoneName, String elementName, int timeout, String direction, String resultZoneName, String resultElementName, int timeout2, int width, int height, int clickLimit) {
		// This runs outside the try, so anything it throws is not turned into an exception
		// response.
		elementName = modifyElementNameIfNeeded(elementName);
		try {
			reportingLogic.logStep(getSt(), "Click " + direction.toLowerCase() + " to " + elementName + " on " + resultElementName);

			ElementType zone = checkZoneAndElement(zoneName, elementName);
			// Both zone and element pairs are checked before any waiting, so a bad result element
			// fails without searching for the anchor.
			ElementType resultZone = checkZoneAndElement(resultZoneName, resultElementName);

			boolean isReady = winActiveWait(getSt());

			if (isReady) {
				try {

					getSt().setFoundElement(waitForElementInt(zoneName, elementName, timeout, opsTimeout, getWindow(), zone, 0, getTextColor(), null,CodeLoc.CL0067));

					if (getSt().getFoundElement() != null) {

						boolean shouldUseSecondRect = !((width != 0 || height != 0) || direction.equalsIgnoreCase("inside"));

						Rectangle[] rects = calcPosition1(direction, width, height, 0, 0, shouldUseSecondRect);

						// With an explicit size or "inside", both rectangles grow by 2 px in width
						// and height before the result search.
						if (!shouldUseSecondRect) {
							rects[0].width += 2;
							rects[0].height += 2;
							rects[1].width += 2;
							rects[1].height += 2;
						}

						// The anchor's found element is replaced by the result element. When
						// nothing is found, it is reset below to the anchor zone's element in the
						// window.
						getSt().setFoundElement(waitForElementInt(resultZoneName, resultElementName, timeout2, opsTimeout, rects[0], resultZone, shouldUseSecondRect ? 4 : 0, getTextColor(), rects[1],CodeLoc.CL0068));

						if (getSt().getFoundElement() == null) {
							getSt().setFoundElement(getZoneController().getZoneElement(zoneName, getWindow()));
							getSt().setStatus(false);
							buildElementNotIdentifiedErrorMessage(resultElementName, resultZoneName);
						} else {
							internalClick(false, false, 0, 0, false, clickLimit, executionConfiguration.getDefaultClickDownTime());
							getSt().setStatus(true);
						}

					} else {
						buildElementNotIdentifiedErrorMessage(elementName, null, "search element:");
						getSt().setStatus(false);
					}
				} catch (Exception e) {
					getSt().setErrorMessage("Failed to get zone: " + zoneName + " text");
					getSt().setException(e);
				}
			}

			return buildResponse(1 | ReportingLogic.RESPONSE_FLAG | 4);

		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to get zone: " + zoneName + " text", 5);
		}
	}

	@Override
	public Map<String, ?> isFoundIn(String zoneName, String elementName, int timeout, String direction, String resultZoneName, String resultElementName, int width, int height) {

		try {
			elementName = modifyElementNameIfNeeded(elementName);

			reportingLogic.logStep(getSt(), "Check if " + direction.toLowerCase() + " to " + elementName + " can find " + resultElementName);

			ElementType zone = checkZoneAndElement(zoneName, elementName);

			ElementType resultZone = checkZoneAndElement(resultZoneName, resultElementName);

			boolean isReady = winActiveWait(getSt());

			// Found is reset before the readiness check, so an inactive window reports not found.
			getSt().setFound(false);

			if (isReady) {
				try {

					getSt().setFoundElement(waitForElementInt(zoneName, elementName, timeout, opsTimeout, getWindow(), zone, 0, getTextColor(), null,CodeLoc.CL0069));

					if (getSt().getFoundElement() != null) {

						boolean shouldUseSecondRect = !((width != 0 || height != 0) || direction.equalsIgnoreCase("inside"));
						Rectangle[] rects = calcPosition1(direction, width, height, 0, 0, shouldUseSecondRect);

						// The second search never waits and is limited to 2000, so this check only
						// looks at what is on screen now.
						getSt().setFoundElement(waitForElementInt(resultZoneName, resultElementName, 0, 2000, rects[0], resultZone, shouldUseSecondRect ? 4 : 0, getTextColor2(), rects[1],CodeLoc.CL0070));
						// Status is true whether or not the result element is found. The outcome
						// is carried by the found flag.
						getSt().setStatus(true);

						if (getSt().getFoundElement() == null) {
							getSt().setFound(false);
						} else {
							getSt().setFound(true);
						}

					} else {
						buildElementNotIdentifiedErrorMessage(elementName, null, "search element:");
						getSt().setStatus(false);
					}

				} catch (Exception e) {
					getSt().setErrorMessage("Failed to get zone: " + zoneName + " text");
					getSt().setException(e);
				}
			}

			setStatusTextFound(getSt());
			return buildResponse(5);
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to get zone: " + zoneName + " text", 5);
		}
	}

}
