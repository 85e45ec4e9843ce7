package com.dorrador.songs.lasthits;

/** How tracks are played: streamed from their source, or from a downloaded copy. */
public enum PlayerType {
	/**
	 * Stored by name in "player_type", so renaming a constant breaks saved choices.
	 */
	STREAM, DOWNLOAD
}
