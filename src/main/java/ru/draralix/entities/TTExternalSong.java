package ru.draralix.entities;

/** A song of the free-music catalogue: streamed, not in the user's library. */
public class TTExternalSong extends TTSong {
}
