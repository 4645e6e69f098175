package org.openqa.selenium;

import org.openqa.selenium.interactions.ActionChainsGenerator;

/**
 * Represents drivers which support things like mouse and keyboard for finer interactions.
 */
public interface HasInputDevices {
  /**
   * Gets interface representing a mouse.
   * 
   * @return An interface capable of performing mouse-specific actions.
   */
  Mouse getMouse();

  /**
   * Gets interface representing a keyboard.
   * 
   * @return An interface capable of performing keyboard-specific actions.
   */
  Keyboard getKeyboard();
  
  
	/**
	 * Gets an ActionChainsGenerator, used to compose chained input actions on this driver.
	 */
	ActionChainsGenerator actionsBuilder();
}
