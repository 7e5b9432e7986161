/*
 * path holds the file's location; StoredSong copies it when the song is stored.
 */
package ru.draralix.entities;

/** A song file on the device, found through MediaStore. */
public class TTLocalSong extends TTSong {

	public String path;
}
