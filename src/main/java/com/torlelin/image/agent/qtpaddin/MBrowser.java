/*
 * Browser test object whose rectangle is the device window's screen bounds and whose display name
 * prefers the browser_name property.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.image.agent.qtpaddin.xmlgen.Type;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class MBrowser extends MObject {

	public MBrowser(Collection<Property> descriptionProperties, Collection<Property> binaryDescriptionProperties, String className, ObjectID parentID, ObjectID.InitSource source) {
		super(descriptionProperties, binaryDescriptionProperties, className, parentID, source);
	}

	private static Map<String, PropertyMeta> propertiesMeta = new HashMap<>();
	static{
		// device_pixel_ratio and title are required; browser_name is optional.
		propertiesMeta.put("device_pixel_ratio", new PropertyMeta("device_pixel_ratio", Type.VariantType.Decimal, /* optional*/ false));
		propertiesMeta.put("title", new PropertyMeta("title", Type.VariantType.String, /* optional*/ false));
		propertiesMeta.put("browser_name", new PropertyMeta("browser_name", Type.VariantType.String, /* optional*/ true));
	} 

	// Functions
	
	@Override
	public ITestable.tagRECT getRectangle() {
		Point p_browser = getDevice().getWindow().getLocationOnScreen();
		Dimension d_browser = getDevice().getWindow().getSize();
		// Passes y, y plus height, x and x plus width, in that order. For example, a window at
		// (10,20) of size 300x400 gives 20, 420, 10, 310.
		return new ITestable.tagRECT((int)p_browser.getY(), (int)(p_browser.getY() + d_browser.getHeight()), (int)p_browser.getX(), (int)(p_browser.getX() + d_browser.getWidth()));
	}
	
	@Override
	public String getDisplayName() {
		// Falls back to the superclass when browser_name is missing or blank; a non-blank value is
		// returned untrimmed.
		if (getDescriptionProperty("browser_name") != null && !getDescriptionProperty("browser_name").getValue().toString().trim().isEmpty()) {
			return getDescriptionProperty("browser_name").getValue().toString();
		}
		return super.getDisplayName();
	}
	

}
