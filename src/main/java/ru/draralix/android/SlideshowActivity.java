package ru.draralix.android;

/** The welcome slides shown at the start: the help pages, ending where the login screen waits. */
public class SlideshowActivity extends HelpActivity {
}
