package com.torlelin.image.agent;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceFormFactor;
import com.torlelin.device.DevicePlatform;
import com.torlelin.device.NativeUiHandler;
import com.torlelin.device.ReflectionSample;
import com.torlelin.device.WebUiHandler;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.ElementMatch;
import com.torlelin.image.ElementType;
import com.torlelin.image.UiHandler;
import com.torlelin.image.agent.controller.ControllerCallbacks;
import com.torlelin.image.agent.controller.ExecutionConfiguration;
import com.torlelin.image.agent.controller.ReportingLogic;
import com.torlelin.image.network.NetworkProfiles;
import com.torlelin.utils.ThreadUtils;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;
import org.apache.log4j.Logger;

public class Controller implements ControllerInterface, DeviceController, ControllerCallbacks {

	static final Logger log = Logger.getLogger(Controller.class.getName());

	ExecutionConfiguration executionConfiguration = new ExecutionConfiguration();

	/**
	 * This starts at -1 and is passed to flickDirection as the window id.
	 */
	int currentWindowId = -1;

	/**
	 * This is the timeout passed to element waits and to Android runs.
	 */
	Integer opsTimeout = 10000;

	ReportingLogic reportingLogic;
	
	@Override
	public Map<String, ?> flick(String dir, int distance) {
		checkStop();
		reportingLogic.record(getSt(), "Flick '" + dir + "'");
		try {
			Rectangle rect = getWindow();
			boolean res = winActiveWait(getSt());
	
			// Prepare st
			getSt().setScreen(getScreen(true));
			if (!res) {
				return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
			}
			Rectangle ztRect = getWindow();
			// A negative origin is moved to 0. The two checks below then trim the size so the
			// rectangle ends inside the second getWindow() result.
			if (rect.x < 0) {
				int addWidth = rect.x;
				rect.x = 0;
				rect.width = rect.width - addWidth;
			}
			if (rect.y < 0) {
				int addHeight = rect.y;
				rect.y = 0;
				rect.height = rect.height - addHeight;
			}
			if (rect.x + rect.width > ztRect.width) {
				rect.width = ztRect.width - rect.x;
			}
			if (rect.y + rect.height > ztRect.height) {
				rect.height = ztRect.height - rect.y;
			}
			getSt().setStatus(true);
	
			int flickX = 0;
			int flickY = 0;
			// The requested direction is inverted before the gesture. "right" starts distance+1
			// pixels in from the right edge at mid-height and flicks left. With width 480 and
			// distance 50, it starts at x=429 and ends at x=10.
			if ("right".equalsIgnoreCase(dir)) {
				flickX = rect.width - (1 + distance);
				flickY = rect.height / 2;
				dir = "left";
			} else if ("left".equalsIgnoreCase(dir)) {
				flickX = distance;
				flickY = rect.height / 2;
				dir = "right";
			} else if ("up".equalsIgnoreCase(dir)) {
				flickX = rect.width / 2;
				flickY = distance;
				dir = "down";
			} else if ("down".equalsIgnoreCase(dir)) {
				flickX = rect.width / 2;
				flickY = rect.height - (1 + distance);
				dir = "up";
			} else {
				// An unrecognized direction is handed as-is to the handler's own flickDirection
				// and skips the rectangle-based flick.
				winActiveWait(getSt());
				getUiHandler().flickDirection(dir, getAppTitle(), currentWindowId, true,
						executionConfiguration.getSwipeDelay(), executionConfiguration.getSwipeSpeed());
				return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
			}
			flickOperation(rect, flickX, flickY, dir);
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to flick '" + dir + "'");
		}

		// POST
		return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
	}

	@Override
	public Map<String, ?> flickCoordinate(int startX, int startY, String direction) {
		checkStop();
		reportingLogic.record(getSt(), "Flick '" + direction + "' from (" + startX + ", " + startY + ")");
		try {
			Rectangle windowRect = getWindow();

			boolean res = winActiveWait(getSt());

			if (!res) {
				return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
			}

			getSt().setStatus(true);
			flickOperation(windowRect, startX, startY, direction);
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to flick from point " + startX + ", " + startY);
		}

		// POST
		return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
	}

	@Override
	public Map<String, ?> flickElement(String zone, String element, int index, String direction) {
		checkStop();
		try {
			element = modifyElementNameIfNeeded(element);
			reportingLogic.record(getSt(), "Flick element" + zone + ":" + element + "[" + index + "], direction: '" + direction + "'");
			ElementType et = checkZoneAndElement(zone, element);

			Rectangle windowRect = getWindow();

			boolean res = winActiveWait(getSt());
	
			if (!res) {
				return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
			}
	
			zone = checkEmptyZoneName(zone);
	
			getSt().setElement(waitForElementInt(zone, element, index, opsTimeout, getWindow(), et, 0, getTextColor(), null, CodeLoc.CL0056));
			getSt().setStatus(true);
	
			// When the element is not found, the zone element is stored for the report and no
			// flick is made.
			if (getSt().getElement() == null) {
				getSt().setElement(getZoneController().getZoneElement(zone, getWindow()));
				getSt().setStatus(false);
				buildElementNotIdentifiedErrorMessage(element);
			} else {
				// The flick starts at the element center. For start (100,200) with size 50x40,
				// that is (125,220).
				int startX = getSt().getElement().getStartPoint().x + getSt().getElement().getWidth() / 2;
				int startY = getSt().getElement().getStartPoint().y + getSt().getElement().getHeight() / 2;
				flickOperation(windowRect, startX, startY, direction);
			}
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to flick element '" + element + "'", 5);
		}

		// POST
		return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
	}

	private void flickOperation(Rectangle windowRect, int startX, int startY, String direction) {
		// Validate the start point and compute the end point
		int endX, endY;
		// The start point is checked inclusively against the rectangle's width and height, not
		// x+width or y+height. A point outside records an error and returns without throwing.
		if (startX <= windowRect.width && startY <= windowRect.height && startX >= windowRect.x && startY >= windowRect.y) {
			if ("right".equalsIgnoreCase(direction)) {
				// The end point stops 10 pixels short of the edge in the flick direction.
				endX = windowRect.width - 10;
				endY = startY;
			} else if ("left".equalsIgnoreCase(direction)) {
				endX = 10;
				endY = startY;
			} else if ("up".equalsIgnoreCase(direction)) {
				
				endX = startX;
				endY = 10;
			} else if ("down".equalsIgnoreCase(direction)) {
				endX = startX;
				endY = windowRect.height - 10;
			} else {
				// Any other direction is a user input error, unlike the out-of-bounds case above.
				throw new InternalException(null, "unrecognized direction", InternalException.USER_INPUT_ERROR);
			}
		} else {
			getSt().setStatus(false);
			buildErrorMessage("Cannot flick from point x: " + startX + " y: " + startY + ". Outside screen limits.");
			return;
		}
		// The start and end points are stored before the screen update and the gesture, so the
		// report holds them even if the gesture fails.
		getSt().setStartPoint(new Point(startX, startY));
		getSt().setEndPoint(new Point(endX, endY));
		UiHandler uiHandlerDrag = this.getUiHandler();
		uiHandlerDrag.updateScreen(getSt().getScreenImage(), getSt().getScreenRegion(), false, false);
		// -------------------- Execute
		uiHandlerDrag.flick(startX, startY, endX, endY, 5);
	}
	
	@Override
	public Map<String, ?> swipeWhileNotFound(String dir, int distance, String zone, String element, int swipeDelay,
			int maxSwipe, boolean preClick) {
		// The default swipe time is 1000.
		return swipeWhileNotFound(dir, distance, 1000, zone, element, swipeDelay, maxSwipe, preClick);
	}

	@Override
	public Map<String, ?> swipeWhileNotFound(String dir, int distance, int swipeTime, String zone, String element,
			int swipeDelay, int maxSwipe, boolean preClick) {
		// The default element index is 0.
		return swipeWhileNotFound(dir, distance, swipeTime, zone, element, 0, swipeDelay, maxSwipe, preClick);
	}

	@Override
	public Map<String, ?> swipeWhileNotFound(String dir, int distance, int swipeTime, String zone, String element,
			int index, int swipeDelay, int maxSwipe, boolean preClick) {
		checkStop();
		log.debug("swipeWhileNotFound: d=" + dir + ", o=" + distance + ", t=" + swipeTime + ", z=" + zone + ", e=" + element + ", dl=" + swipeDelay + ", r=" + maxSwipe + ", c=" + preClick);
		String type = null;
		String name = null;
		// The direction may carry a container as "dir:name". "down:list" becomes direction "down"
		// with NATIVE container "list", split at the first colon.
		int index2 = dir.indexOf(':');
		if (index2 >= 0) {
			name = dir.substring(index2 + 1);
			type = "NATIVE";
			dir = dir.substring(0, index2);
		}
		return swipeWhileNotFoundInt(type, name, dir, distance, swipeTime, zone, element, index, swipeDelay, maxSwipe, preClick, new SwipeCondition(this), CodeLoc.CL0053);
	}

	@Override
	public Map<String, ?> elementSwipeWhileNotFound(String type, String name, String dir, int distance, int swipeTime, String zone, String element,
			int index, int swipeDelay, int maxSwipe, boolean preClick) {
		checkStop();
		log.debug("elementSwipeWhileNotFound: cz=" + type + "ce" + name + "d=" + dir + ", o="+ distance + ", t=" + swipeTime + ", z=" + zone + ", e=" + element 
				+ ", dl=" + swipeDelay + ", r=" + maxSwipe + ", c=" + preClick);
		int startDelay = getDragStartDelay();
	    // The drag start delay is raised to 1 only for this call and restored afterwards. This is
	    // safe because swipeWhileNotFoundInt catches all throwables and always returns.
	    if (startDelay<=0) {
			setDragStartDelay(1);
	    }
		
		Map<String, ?> result = swipeWhileNotFoundInt(type, name, dir, distance, swipeTime, zone, element, index, swipeDelay, maxSwipe, preClick, new ElementSwipeCondition(this), CodeLoc.CL0052);
		if (startDelay<=0) {
			setDragStartDelay(startDelay);
		}
		return result;
		
	}

	private Map<String, ?> swipeWhileNotFoundInt(String containerType, String containerName, String dir, int distance, int swipeTime, String zone, String element,
			int index, int swipeDelay, int maxSwipe, boolean preClick, ImageSwipeCondition swipeCondition, CodeLoc cl) {
		try {
			element = modifyElementNameIfNeeded(element);
			reportingLogic.record(getSt(), "Swipe to find " + element);
			getSt().setFound(false);
			ElementType et = checkZoneAndElement(zone, element);
			Rectangle rect = getWindow();
			rect = setRectToComponentElem(containerType, containerName, cl, rect);
			boolean watchSwiped = false;
			UiHandler handler = this.getUiHandler();
			// The loop makes maxSwipe+1 match checks and at most maxSwipe swipes, because no swipe
			// follows the final check. With maxSwipe 3, that is four checks and three swipes.
			for (int i = 0; i <= maxSwipe; i++) {
				// check that test was not interrupted by the user
				checkStop();

				if (swipeCondition.matches(zone, element, index, rect, cl.minor(1))) {
					getSt().setFound(true);

					// Scroll watch elements to the center of the embedded list
					if ((watchSwiped== false) &&
					 (((Device) handler).getDeviceInfo().getFormFactor() == DeviceFormFactor.WATCH) && swipeWatchElementToCenter()) {
						watchSwiped = true;
					} else {
						if (preClick) {
							handleClickAferSwipe(zone, element, index, cl, et);
						}
						getSt().setStatus(true);
						break;
					}


				} else if (i < maxSwipe) {
					swipeOperation(rect, dir, distance, swipeTime);
					// The delay between swipes applies only to web handlers or non-native
					// elements.
					if ((handler instanceof WebUiHandler == true) || (et != ElementType.NATIVE)) {
						ThreadUtils.sleep(swipeDelay);
					}
				}				
				}
			setStatusTextFound(getSt());
			
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Error in element search '" + element + "'", 5);
		}
		if (!getSt().isFound()) {
			getSt().setStatus(false);
		}
		Map<String, ?> response = buildResponse(1 | ReportingLogic.FLAG_FOUND | 4);

		// POST
		Map<String, Object> result = new HashMap<String, Object>(response);
		// "status" is always forced to true here, so callers must read the found flag for the
		// outcome. The exception path above returns without this override.
		result.put("status", true);

		return result;
	}

	private void handleClickAferSwipe(String zone, String element, int index, CodeLoc cl, ElementType et) {
		// check if click operation use native , right click etc..
		boolean nativeClick = false;
		boolean rightClick = false;
		// The "nclick:" and "rclick:" prefixes match case-insensitively and their 7 characters are
		// stripped before the search.
		if (element != null && element.toLowerCase().startsWith("nclick:")) {
			nativeClick = true;
			element = element.substring(7);
			log.debug("Will use nclick");
		} else if (element != null && element.toLowerCase().startsWith("rclick:")) {
			rightClick = true;
			element = element.substring(7);
			log.debug("Will use rclick");
		}
		boolean clickUseNative=false;
		if (nativeClick && et.equals(ElementType.WEB)) {
			clickUseNative=true;
		}
			
		// After syncing, the element is searched again with zero timeout, since the swipe may have
		// moved it. If it is gone, the earlier match stays in st and is clicked.
		if ((et != ElementType.NATIVE) || (getUiHandler() instanceof NativeUiHandler)) {
			// did we scroll the element to other zone ?
			syncElementsInner(500, 5000, 500);

			ElementMatch em = waitForElementInt(zone, element, index, 0, getWindow(), et, clickUseNative ? 2 : 0, getTextColor(), null, cl.minor(2));
			// check that we still see the element in the zone
			if (em != null) {
				getSt().setElement(em);
			} else {
				log.debug("After wait element disapear");
			}
			
		}
		internalClick(nativeClick, rightClick, 0, 0, false, 1, executionConfiguration.getDefaultClickDownTime());
		
	}
	
	private Rectangle setRectToComponentElem(String containerType, String containerName, CodeLoc cl, Rectangle rect) {
		// A named container narrows the swipe and search area to its bounds. If it is not found,
		// the command fails with ELEMENT_IDENTIFICATION.
		if (containerName != null) {
            ElementType type = checkZoneAndElement(containerType, containerName);
            getSt().setElement(waitForElementInt(containerType, containerName, 0, opsTimeout, rect, type, 0, null, null, cl.minor(0)));
            if (getSt().getElement() == null) {
                throw new InternalException(null, "Failed to identify container: " + containerType + ':' + containerName, InternalException.ELEMENT_IDENTIFICATION);
            }
            rect = new Rectangle(getSt().getElement().getStartPoint().x, getSt().getElement().getStartPoint().y, getSt().getElement().getWidth(), getSt().getElement().getHeight());
        }
		return rect;
	}
	
	// Scroll watch elements to the center of the embedded list
	private boolean swipeWatchElementToCenter() {
		UiHandler handler = this.getUiHandler();
		if (((Device) handler).getDeviceInfo().getFormFactor() == DeviceFormFactor.WATCH) {
			DumpNode tmpNode = getSt().getSearchElement();

			// This walks up to the nearest RecyclerView ancestor. If there is none, tmpNode ends
			// at the root node.
			while (tmpNode.getParent() != null) {
				tmpNode = tmpNode.getParent();
				if ("android.support.v7.widget.RecyclerView".equals(tmpNode.getPropertyValue("class"))) {
					break;
				}
			}
			// Keep the element's center inside the screen
       		int elementMiddleY = (int) getSt().getSearchElement().getBounds().getCenterY();
			int screenHeight = handler.getScreenBounds().height;
			// The element center is clamped into 1..screenHeight-1 so the drag starts on screen.
			if (elementMiddleY < 0) {
				elementMiddleY = 1;
			}
			if (elementMiddleY > screenHeight) {
				elementMiddleY = screenHeight -1;
			}

			int endX = (int) tmpNode.getBounds().getCenterX();
			int endY = (int) tmpNode.getBounds().getCenterY();

			// A drag is made only when the element is more than 10 pixels from the list center.
			// The 2000 ms sleep lets the list settle before the next match.
			if (Math.abs(endY - elementMiddleY) > 10) {
				handler.drag(getDragStartDelay(), endX, elementMiddleY, endX, endY, 1500L);
				ThreadUtils.sleep(2000L);
				return true;
			} else {
				return false;
			}

		} else {
			return false;
		}
	}
	

	@Override
	public Map<String, ?> dragCoordinates(int startX, int startY, int endX, int endY) {
		return dragCoordinates(startX, startY, endX, endY, executionConfiguration.getDefaultClickDownTime());
	}

	@Override
	public Map<String, ?> dragCoordinates(int startX, int startY, int endX, int endY, int downTime) {
		reportingLogic.record(getSt(), "Drag from: X1: " + startX + ", Y1: " + startY + ", to X2: " + endX + ", Y2: " + endY);
		try {

			winActiveWait(getSt());

			getSt().setScreen(getScreen(true));
			getSt().setStatus(true);

			getSt().setStartPoint(new Point(startX, startY));
			getSt().setEndPoint(new Point(endX, endY));
			UiHandler handleDrag = this.getUiHandler();
			handleDrag.updateScreen(getSt().getScreenImage(), getSt().getScreenRegion(), false, false);
			// -------------------- Execute
			handleDrag.drag(getDragStartDelay(), startX, startY, endX, endY, downTime);
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to perform coordinate drag");
		}

		// POST
		return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
	}

	@Override
	public Map<String, ?> dragDrop(String zone, String element, int index, String dropOn, int dropIndex) {
		return dragDrop(zone, element, index, dropOn, dropIndex, executionConfiguration.getDefaultClickDownTime());
	}

	@Override
	public Map<String, ?> dragDrop(String zone, String element, int index, String dropOn, int dropIndex, int downTime) {
		element = modifyElementNameIfNeeded(element);
		reportingLogic.record(getSt(), "Drag '" + element + "' and drop it on '" + dropOn + "'");
		try {
			ElementType et = checkZoneAndElement(zone, element);
			ElementType et2 = checkZoneAndElement(zone, dropOn);

			boolean res = winActiveWait(getSt());

			if (!res) {
				return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
			}

			// Prepare st
			zone = checkEmptyZoneName(zone);
			getSt().setStatus(true);
			getSt().setElement(waitForElementInt(zone, element, index, opsTimeout, getWindow(), et, 0, getTextColor(), null, CodeLoc.CL0057));
			if (getSt().getElement() == null) {
				getSt().setElement(getZoneController().getZoneElement(zone, getWindow()));
				getSt().setStatus(false);
				buildElementNotIdentifiedErrorMessage(element, zone);
			} else {
				ElementMatch sourceElement = getSt().getElement();
				// The drop target is searched with the second text color set by textFilter.
				getSt().setElement(waitForElementInt(zone, dropOn, dropIndex, opsTimeout, getWindow(), et2, 0, getTextColor2(), null, CodeLoc.CL0058));
				if (getSt().getElement() == null) {
					getSt().setElement(getZoneController().getZoneElement(zone, getWindow()));
					getSt().setStatus(false);
					buildElementNotIdentifiedErrorMessage(dropOn, zone);
				} else {
					// -------------------- Points
					getSt().setStartPoint(new Point(sourceElement.getBounds().x, sourceElement.getBounds().y));
					getSt().setEndPoint(new Point(getSt().getElement().getBounds().x, getSt().getElement().getBounds().y));
	
					// -------------------- Screen
					UiHandler handleDragD = this.getUiHandler();
					handleDragD.updateScreen(getSt().getScreenImage(), getSt().getScreenRegion(), false, false);
	
					// -------------------- Execute
					handleDragD.drag(getDragStartDelay(), sourceElement.getBounds().x, sourceElement.getBounds().y,
							getSt().getElement().getBounds().x, getSt().getElement().getBounds().y, downTime);
				}
			}
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to drag: '" + element + "' and drop it at '" + dropOn + "'", 5);
		}
		// POST
		return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
	}

	@Override
	public Map<String, ?> run(String name) {
		name = name.trim();
		reportingLogic.record(getSt(),"Run '" + name + "'");
		getSt().setStatus(true);
		try {
			checkStop();
			String methodName;
			String params = null;
			// A quoted name allows spaces in the method name. "\"my m\" a b" gives method "my m"
			// and params "a b". With no closing quote, the rest is the method and params stay
			// null.
			if (name.startsWith("\"")) {
				int index = name.indexOf('"', 1);
				if (index < 0) {
					methodName = name.substring(1);
				}else {
					methodName = name.substring(1, index);
					params = name.substring(index+1).trim();
				}
			}else {
				// Unquoted, the first space splits method from params. "foo a b" gives "foo" and
				// "a b".
				int index = name.indexOf(' ');
				if (index >= 0) {
					methodName = name.substring(0, index).trim();
					params = name.substring(index+1);
				}else {
					methodName = name;
				}
			}
			UiHandler handler = getUiHandler();
			if (DevicePlatform.ANDROID.equals(handler.getDeviceType())) {
				// Android runs go through ReflectionSample with opsTimeout; other platforms use
				// runCommand.
				String result = ((ReflectionSample)handler).runAndroid(methodName, params, opsTimeout);
		        getSt().setText(result);
			}else {
		        String result = handler.runCommand(methodName, params);
		        getSt().setText(result);
			}
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Error in running '" + name + "'");
		}
		return buildResponse(5);
	}

	@Override
	public Map<String, ?> setNetworkConditions(String profile) {
		return setNetworkConditions(profile, 0);
	}

	@Override
	public Map<String, ?> setNetworkConditions(String profile, int duration) {
		try {
			checkStop();
			String txt;
			if (NetworkProfiles.isCancelProfile(profile)) {
				txt = "Cancel network condition profile";
			} else {
				txt = String.format("Set network condition profile to '%s' for a duration of %d milliseconds", profile,
						duration);
			}
			reportingLogic.record(getSt(), txt);
			UiHandler handler = getUiHandler();
			NetworkProfiles.instance().apply((Device)handler, profile, duration);
			getSt().setStatus(true);
			return buildResponse(5);
		} catch (Throwable t) {
			// On failure, the status and the message are set on st directly, and the response is
			// built with no throwable.
			getSt().setStatus(false);
			getSt().setErrorMessage(t.getMessage());
			return buildExceptionResponse(null, t.getMessage());
		}
	}

	@Override
	public Map<String, ?> isTextFound(String zone, String lookFor, boolean ignoreCase) {
		reportingLogic.record(getSt(),
				"Check if the text: '" + lookFor + "' is found in zone: " + zone + ", ignore case: " + ignoreCase);
		getText(zone);
		// Case folding happens only when text was read. The stored text itself is lowercased, so
		// the response carries the folded text.
		if (ignoreCase && getSt().isStatus() && getSt().getText() != null) {
			lookFor = lookFor.toLowerCase();
			getSt().setText(getSt().getText().toLowerCase());
		}
		getSt().setFound(getSt().isStatus() && getSt().getText() != null && getSt().getText().contains(lookFor));
		return buildResponse(5);
	}
	

	@Override
	public Map<String, ?> textFilter(String color, int sensitivity) {
		reportingLogic.record(getSt(),"Set OCR text filter to color: " + color + ", sensitivity: " + sensitivity);
		getSt().setStatus(true);
		// The response is built before the filter is applied.
		Map<String, ?> ret = buildResponse(4);
		// Exactly two comma-separated parts set separate colors for the element and the drop
		// target. Anything else, including null, sets both to the same value.
		if ((color != null) && (color.split(",").length == 2)) {
			setTextColor(color.split(",")[0]);
			setTextColor2(color.split(",")[1]);
			
		} else {
			setTextColor(color);
			setTextColor2(color);
		}
		
		setSensitivity(sensitivity);
		return ret;
	}

	@Override
	public Map<String, ?> setOcrTrainingFilePath(String path) {
		reportingLogic.record(getSt(),"Set OCR training file path to : " + path);
		getSt().setStatus(true);
		Map<String, ?> ret = buildResponse(4);
		// Null, empty, or the literal string "null" clears the training path.
		if ((path != null) && (!path.isEmpty()) && (!path.equals("null"))) {
			setOcrTrainingPath(path);
		} else {
			setOcrTrainingPath(null);
		}
		return ret;
	}

	@Override
	public Map<String, ?> setInKeyDelay(int delayInMillis) {
		reportingLogic.record(getSt(), "Set the delay between key down and key up " + delayInMillis);
		getSt().setStatus(true);
		Map<String, ?> ret = buildResponse(5);
		executionConfiguration.setKeyDelay(delayInMillis);
		return ret;
	}	
	
	@Override
	public Map<String, ?> setProperty(String name, String value) {
		// A fresh context is used and st is disabled, so this call leaves the shared command state
		// as it was.
		CommandContext st = new CommandContext();
		disableSt();
		try {
			setPropertyInt(st, name, value, true);
		} catch (Throwable t) {
			st.setStatus(false);
			return buildExceptionResponseWithSt(st, t, "Failed to set '" + name + "' to '" + value + "'");
		}
		st.setStatus(true);
		return buildResponseWithSt(st, 5);
	}	
	
}
