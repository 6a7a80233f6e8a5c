/*
 * Set from a message's type field, where only "image" gives Image.
 */
package com.dorrevex.appo.desk;

/**
 * Kind of a desk message: text carries message, image carries data.
 */
public enum AnDeskMessageType {
    Text, Image
}
