package com.ser.blueline;

import java.awt.Color;

/**
 * Stand-in for the document server's stamp overlay, which the host hands in: the members the
 * drivers read.
 */
public interface IStampOverlay {
	String[] getMemo();

	Color getColor();

	String getCreatingUser();
}
