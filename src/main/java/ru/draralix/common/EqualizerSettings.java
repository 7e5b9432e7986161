/*
 * Holds one shared copy of the app's audio-effect settings. Bass boost, virtualizer, reverb and
 * preset choices are loaded from shared preferences. Preset names, per-band levels, band centre
 * frequencies and the level range come from a temporary platform Equalizer on audio session 0.
 * Device presets come first and are followed by app-defined slots: Custom and three user presets,
 * whose levels are also read from preferences. Every accessor is synchronized on the instance, so
 * readers and writers on different threads see consistent values. The getters hand out the
 * internal arrays and list, so callers that change them change the shared state.
 */
package ru.draralix.common;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;

import java.util.ArrayList;

import ru.draralix.android.TTApplication;

/**
 * Android API level 9 is where android.media.audiofx.Equalizer appeared.
 */
@TargetApi(9)
public  class EqualizerSettings {
	/**
	 * Stays null until the first getSharedInstance call builds it.
	 */
	private static EqualizerSettings sharedInstance = null;

	/**
	 * Builds the instance on first use, so the preference read and Equalizer probe run once; later
	 * calls return the same object.
	 */
	public static EqualizerSettings getSharedInstance()  {
		if (sharedInstance == null)
			sharedInstance = new EqualizerSettings();
		return sharedInstance;
	}
	
	public EqualizerSettings()  {
		// Mode 0 opens the preferences file private to the app.
		SharedPreferences mPrefs = TTApplication.getAppContext().getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, 0);

		// Each value falls back to false or 0 when its key was never stored; the stored ints are
		// narrowed to short.
		boolean eqBassBoostIsEnabled = mPrefs.getBoolean("eqBassBoostIsEnabled", false);	
		short eqBassBoostStrength = (short) mPrefs.getInt("eqBassBoostStrength", 0);
		boolean eqVirtualizerIsEnabled = mPrefs.getBoolean("eqVirtualizerIsEnabled", false);
		short eqVirtualizerStrength = (short) mPrefs.getInt("eqVirtualizerStrength", 0);
		boolean eqReverberationIsEnabled = mPrefs.getBoolean("eqReverberationIsEnabled", false);
		short eqReverberationPreset = (short) mPrefs.getInt("eqReverberationPreset", 0);
		boolean eqPresetEqualizerIsEnabled = mPrefs.getBoolean("eqPresetEqualizerIsEnabled", false);
		short eqPresetEqualizerPreset = (short) mPrefs.getInt("eqPresetEqualizerPreset", 0);

		setBassBoostIsEnabled(eqBassBoostIsEnabled);
		setBassBoostStrength(eqBassBoostStrength);
		setVirtualizerIsEnabled(eqVirtualizerIsEnabled);
		setVirtualizerStrength(eqVirtualizerStrength);
		setReverberationIsEnabled(eqReverberationIsEnabled);
		setReverberationPreset(eqReverberationPreset);
		setPresetEqualizerIsEnabled(eqPresetEqualizerIsEnabled);
		setPresetEqualizerPreset(eqPresetEqualizerPreset);
		
		// Anything thrown from here on is only printed, so the names, levels and frequencies stay
		// null and getIsInitialized reports false.
		try {
			// Priority 0 on audio session 0; this instance is used only to query capabilities and
			// is released at the end.
			Equalizer mEqualizer = new Equalizer(0, 0);
		
			ArrayList<short[]> equalizerPresetsBandsLevels = new ArrayList<short[]>();
			
			//настройка предельных значений диаграммы
			short[] eqBandLevelRange = mEqualizer.getBandLevelRange();
			// The platform reports this pair in millibels as {min, max}.
			setBandRangeLimit (eqBandLevelRange[0], eqBandLevelRange[1]);
			
			final int numberOfEqualizerBands = mEqualizer.getNumberOfBands();		
			// The names array gets numberOfEqualizerPresets + 5 slots, and device presets take
			// indices 0 to N-1.
			final int numberOfEqualizerPresets = mEqualizer.getNumberOfPresets();
			
			//инизиализация списка пресетов
			String[] equalizerPresetsNames = new String[numberOfEqualizerPresets + 5];
			for(int i = 0; i < numberOfEqualizerPresets; i++)	{
				equalizerPresetsNames[i] = mEqualizer.getPresetName((short)i);
				// Applies preset i to the temporary equalizer so getBandLevel returns that
				// preset's level for each band.
				mEqualizer.usePreset((short)i);
				short[] presetBandsLevels = new short[numberOfEqualizerBands];
				for (int j = 0; j < numberOfEqualizerBands; j++)
					presetBandsLevels[j] = mEqualizer.getBandLevel((short)j);
				// List index i stays aligned with name index i.
				equalizerPresetsBandsLevels.add(presetBandsLevels);
			}
			
			//установка доп пресетов			
			equalizerPresetsNames[numberOfEqualizerPresets] = "Custom";
			// With N device presets, Custom sits at N and the user presets sit at N+1 to N+3.
			equalizerPresetsNames[numberOfEqualizerPresets + 1] = "User Preset 1";
			equalizerPresetsNames[numberOfEqualizerPresets + 2] = "User Preset 2";
			equalizerPresetsNames[numberOfEqualizerPresets + 3] = "User Preset 3";
			
			// Stored as a clone, so later writes to the local array do not reach the field.
			setEqualizerPresetsNames(equalizerPresetsNames);
			
			//загрузка пользовательского пресета и частот полос
			short[] presetBandsLevels = new short[numberOfEqualizerBands];
			// The platform reports centre frequencies in milliHertz.
			int[] equalizerBandsFreqs = new int[numberOfEqualizerBands];
			for(int j = 0; j < numberOfEqualizerBands; j++)	{
				// Band 2 is read from key "eqCustomPreset2"; a missing key gives level 0.
				presetBandsLevels[j] = (short) mPrefs.getInt("eqCustomPreset" + String.valueOf(j), 0);
				equalizerBandsFreqs[j] = mEqualizer.getCenterFreq((short)j);
			}
			// Appended at index N, matching the Custom name.
			equalizerPresetsBandsLevels.add(presetBandsLevels);

			//загрузка доп пользовательских пресетов
			presetBandsLevels = new short[numberOfEqualizerBands];
			for(int j = 0; j < numberOfEqualizerBands; j++)	{
				presetBandsLevels[j] = (short) mPrefs.getInt("eqUserPreset1" + String.valueOf(j), 0);
			}
			equalizerPresetsBandsLevels.add(presetBandsLevels);

			presetBandsLevels = new short[numberOfEqualizerBands];
			for(int j = 0; j < numberOfEqualizerBands; j++)	{
				presetBandsLevels[j] = (short) mPrefs.getInt("eqUserPreset2" + String.valueOf(j), 0);
			}
			equalizerPresetsBandsLevels.add(presetBandsLevels);

			presetBandsLevels = new short[numberOfEqualizerBands];
			for(int j = 0; j < numberOfEqualizerBands; j++)	{
				presetBandsLevels[j] = (short) mPrefs.getInt("eqUserPreset3" + String.valueOf(j), 0);
			}
			equalizerPresetsBandsLevels.add(presetBandsLevels);
			
			// ArrayList.clone copies only the list, so the short[] rows stay shared with the
			// entries built above.
			setEqualizerPresetsBandsLevels(equalizerPresetsBandsLevels);
			setEqualizerBandsFreqs(equalizerBandsFreqs);

			mEqualizer.release();				
		}
		catch (Throwable e) {
			e.printStackTrace();	
		}
	} 
	
	//public methods
	synchronized public boolean getIsInitialized () {
		// True only after the constructor's Equalizer probe finished and all three collections
		// were set.
		if (equalizerPresetsNames == null || equalizerBandsFreqs == null || equalizerPresetsBandsLevels == null)
			return false;
		else 
			return true;
	}
	
	synchronized public void setEqualizerPresetsNames (String[] equalizerPresetsNames) {
		this.equalizerPresetsNames = equalizerPresetsNames.clone();
	}
	
	synchronized public String[] getEqualizerPresetsNames () { 
		// Returns the live array, not a copy.
		return equalizerPresetsNames;
	}
	
	synchronized public void setBandRangeLimit (short lower, short upper) {		
		this.lowerBandRangeLimit = lower;
		this.upperBandRangeLimit = upper;
	}	

	synchronized public short getLowerBandRangeLimit () {		
		return lowerBandRangeLimit;
	}


	synchronized public short getUpperBandRangeLimit () {		
		return upperBandRangeLimit;
	}	

	synchronized public void setEqualizerPresetsBandsLevels (ArrayList<short[]> equalizerPresetsBandsLevels) {	
		// The clone is shallow, so the rows passed in become the stored rows.
		this.equalizerPresetsBandsLevels = (ArrayList<short[]>) equalizerPresetsBandsLevels.clone();
	}
	
	synchronized public void setEqualizerPresetBandLevel (int presetNumber, int bandNumber, short bandLevel) {
		// Changes the row in memory only; nothing here writes it back to preferences.
		equalizerPresetsBandsLevels.get(presetNumber)[bandNumber] = bandLevel;
	}
	
	synchronized public  ArrayList<short[]> getEqualizerPresetsBandsLevels () {
		return equalizerPresetsBandsLevels;
	}
	
	synchronized public void setEqualizerBandsFreqs (int[] equalizerBandsFreqs) {
		this.equalizerBandsFreqs = equalizerBandsFreqs.clone();
	}
	
	synchronized public int[] getEqualizerBandsFreqs () {
		return this.equalizerBandsFreqs;
	}
	
	
	//public setters, geters
	synchronized public void setPresetEqualizerIsEnabled (boolean eqPresetEqualizerIsEnabled) {
		this.eqPresetEqualizerIsEnabled = eqPresetEqualizerIsEnabled;
	}
	
	synchronized public void setPresetEqualizerPreset (short eqPresetEqualizerPreset) {
		this.eqPresetEqualizerPreset = eqPresetEqualizerPreset;
	}
	
	synchronized public boolean getPresetEqualizerIsEnabled () {
		return this.eqPresetEqualizerIsEnabled;
	}
	
	synchronized public short getPresetEqualizerPreset () { 
		return this.eqPresetEqualizerPreset;
	}
	
	synchronized public boolean getIsEqualizerCustomPresetEnabled () { 
		// Selects the four app-defined slots. With 5 device presets the array length is 10, so
		// indices 10-5=5 to 10-2=8 (Custom and user presets 1 to 3) give true, and 0 to 4 give
		// false.
		boolean result = ((this.eqPresetEqualizerPreset <= (short) (equalizerPresetsNames.length - 2)) &&
				(this.eqPresetEqualizerPreset >= equalizerPresetsNames.length - 5));
		return result;
	}	
	
	synchronized public short[] getEqualizerPresetBandLevels (int presetNumber) { 
		// Returns the live row, so edits to it change the stored levels.
		return this.equalizerPresetsBandsLevels.get(presetNumber);
	}
	
	synchronized public void setReverberationIsEnabled (boolean eqReverberationIsEnabled) {
		this.eqReverberationIsEnabled = eqReverberationIsEnabled;
	}
	
	synchronized public void setReverberationPreset (short eqReverberationPreset) {
		this.eqReverberationPreset = eqReverberationPreset;
	}
	
	synchronized public boolean getReverberationIsEnabled () {
		return this.eqReverberationIsEnabled;
	}
	
	synchronized public short getReverberationPreset () {
		return this.eqReverberationPreset;
	}
	
	synchronized public void setVirtualizerIsEnabled (boolean eqVirtualizerIsEnabled) {
		this.eqVirtualizerIsEnabled = eqVirtualizerIsEnabled;
	}
	
	synchronized public void setVirtualizerStrength (short eqVirtualizerStrength) {				
		this.eqVirtualizerStrength = eqVirtualizerStrength;		
	}
	
	synchronized public boolean getVirtualizerIsEnabled () { 
		return this.eqVirtualizerIsEnabled;
	}
	
	synchronized public short getVirtualizerStrength () {		
		return this.eqVirtualizerStrength;		
	}
	
	synchronized public void setBassBoostIsEnabled (boolean eqBassBoostIsEnabled) { 
		this.eqBassBoostIsEnabled = eqBassBoostIsEnabled;
	}
	
	synchronized public void setBassBoostStrength (short eqBassBoostStrength) {		
		this.eqBassBoostStrength = eqBassBoostStrength;		
	}
	
	synchronized public boolean getBassBoostIsEnabled ()	{
		return this.eqBassBoostIsEnabled;
	}
	
	synchronized public short getBassBoostStrength () {				
		return this.eqBassBoostStrength;		
	}
	
	//private propertyes 	
	private String[] equalizerPresetsNames;
	/**
	 * Row i holds one level per band for the preset named at index i of equalizerPresetsNames.
	 */
	private ArrayList<short[]> equalizerPresetsBandsLevels;
	
	/**
	 * Band-level bounds from the platform, used as limits for the level values.
	 */
	private short lowerBandRangeLimit;
	private short upperBandRangeLimit;

	/**
	 * Index into equalizerPresetsNames and equalizerPresetsBandsLevels.
	 */
	private short eqPresetEqualizerPreset;
	private boolean eqPresetEqualizerIsEnabled;
	
	/**
	 * One centre frequency per band, in the same order as each row of levels.
	 */
	private int[] equalizerBandsFreqs;
	
	private boolean eqReverberationIsEnabled;
	private short eqReverberationPreset;
	
	private boolean eqVirtualizerIsEnabled;
	private short eqVirtualizerStrength;
	
	private boolean eqBassBoostIsEnabled;
	private short eqBassBoostStrength;
}
