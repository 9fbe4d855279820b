/*
 * A single value, STREAM, the only player type the app reports.
 */
package com.cyvivan.bolaaremusic.app;

public enum PlayerType {
	STREAM
}
