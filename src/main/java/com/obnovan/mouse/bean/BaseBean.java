package com.obnovan.mouse.bean;

import java.io.Serializable;

/**
 * Common superclass of the room beans; Serializable so that subclasses can travel as intent
 * extras.
 */
public class BaseBean implements Serializable {
}
