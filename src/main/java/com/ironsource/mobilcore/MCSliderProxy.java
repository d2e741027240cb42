/*
 * Gates every slider call on whether the SLIDER ad unit is enabled in MobileCore, checked afresh
 * on each call, and forwards enabled calls to the shared SliderManager instance. When the unit is
 * disabled, most methods do nothing, getters return fixed defaults, and the content-view methods
 * still set the activity's layout so the screen is not left empty.
 */
package com.ironsource.mobilcore;

import android.app.Activity;

/**
 * The MobileCore Slider proxy.
 */
class MCSliderProxy implements MCISliderAPI {
	
	/**
	 * Constructor
	 */
	public MCSliderProxy() 
	{
	}

	@Override
	public void setContentViewWithSlider(Activity parentActivity, int layout)
	{
		if(MobileCore.isAdUnitEnabled(MobileCore.AD_UNITS.SLIDER)) {
			SliderManager.getInstance().setContentViewWithSlider(parentActivity, layout);
		} else {
			// The layout is still applied without the slider wrapper, so the activity shows its
			// content even when the slider unit is off.
			parentActivity.setContentView(layout);
		}
	}

	@Override
	public void setContentViewWithSlider(Activity parentActivity, int layout, int sliderXmlId)
	{
		if(MobileCore.isAdUnitEnabled(MobileCore.AD_UNITS.SLIDER)) {
			SliderManager.getInstance().setContentViewWithSlider(parentActivity, layout, sliderXmlId);
		} else {
			// The custom slider XML id is ignored in this branch; only the plain layout is set.
			parentActivity.setContentView(layout);
		}
	}

	@Override
	public void setWidgetTextProperty(String widgetNameTag, MCEWidgetTextProperties textTypeToSet, String value)
	{
		if(MobileCore.isAdUnitEnabled(MobileCore.AD_UNITS.SLIDER)) {
			SliderManager.getInstance().setWidgetTextProperty(widgetNameTag, textTypeToSet, value);
		}
	}

	@Override
	public String getWidgetTextProperty(String widgetNameTag, MCEWidgetTextProperties textTypeToGet)
	{
		// Starts as an empty string so callers get "" rather than null when the slider unit is
		// disabled.
		String propertyValue = "";
		if(MobileCore.isAdUnitEnabled(MobileCore.AD_UNITS.SLIDER)) {
			propertyValue = SliderManager.getInstance().getWidgetTextProperty(widgetNameTag, textTypeToGet);
		}
		
		return propertyValue;
	}

	@Override
	public void setWidgetIconResource(String widgetNameTag, int drawableId)
	{
		if(MobileCore.isAdUnitEnabled(MobileCore.AD_UNITS.SLIDER)) {
			SliderManager.getInstance().setWidgetIconResource(widgetNameTag, drawableId);
		}
	}

	@Override
	public void openSliderMenu(boolean animate)
	{
		// Like the close and toggle methods, this silently does nothing when the unit is disabled.
		if(MobileCore.isAdUnitEnabled(MobileCore.AD_UNITS.SLIDER)) {
			SliderManager.getInstance().openSliderMenu(animate);
		}
	}

	@Override
	public void closeSliderMenu(boolean animate)
	{
		if(MobileCore.isAdUnitEnabled(MobileCore.AD_UNITS.SLIDER)) {
			SliderManager.getInstance().closeSliderMenu(animate);
		}

	}

	@Override
	public void toggleSliderMenu(boolean animate)
	{
		if(MobileCore.isAdUnitEnabled(MobileCore.AD_UNITS.SLIDER)) {
			SliderManager.getInstance().toggleSliderMenu(animate);
		}
	}

	@Override
	public void showWidget(String widgetNameTag)
	{
		if(MobileCore.isAdUnitEnabled(MobileCore.AD_UNITS.SLIDER)) {
			SliderManager.getInstance().showWidget(widgetNameTag);
		}
	}

	@Override
	public void hideWidget(String widgetNameTag)
	{
		if(MobileCore.isAdUnitEnabled(MobileCore.AD_UNITS.SLIDER)) {
			SliderManager.getInstance().hideWidget(widgetNameTag);
		}
	}

	@Override
	public void setEmphasizedWidget(String widgetNameTag)
	{
		if(MobileCore.isAdUnitEnabled(MobileCore.AD_UNITS.SLIDER)) {
			SliderManager.getInstance().setEmphasizedWidget(widgetNameTag);
		}
	}

	@Override
	public boolean isSliderMenuOpen()
	{
		// Defaults to false, so a disabled slider always reports its menu as closed.
		boolean isOpen = false;
		if(MobileCore.isAdUnitEnabled(MobileCore.AD_UNITS.SLIDER)) {
			isOpen = SliderManager.getInstance().isSliderMenuOpen();
		}
		
		return isOpen;
	}
	
}
