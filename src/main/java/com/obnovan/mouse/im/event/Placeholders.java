package com.obnovan.mouse.im.event;

/**
 * <br>类描述: 佔位
 */
public class Placeholders {

  /**
   * 充当占位符
   */
  public static class Slot {

  }

  /**
   * 充当占位符
   */
  public static class Spare {

  }
}
