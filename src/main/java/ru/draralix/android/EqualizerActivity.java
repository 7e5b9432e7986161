/*
 * Shows the audio effects screen: one seek bar per equalizer band, a virtualizer knob, a bass
 * boost knob and a preset picker. Band frequencies, preset names, preset levels and level limits
 * come from the shared EqualizerSettings instance, while knob strengths and the chosen preset are
 * restored from SharedPreferences. Each user change is written to three places: the preferences,
 * EqualizerSettings and, when one is running, the shared PlayerService. The bands table holds one
 * child row per band in band order, and the enable, disable and save loops rely on that order.
 */
package ru.draralix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.draralix.common.Constants;
import ru.draralix.common.EqualizerSettings;
import ru.draralix.common.LowPriorityThreadFactory;
import ru.draralix.customviews.RotaryKnobView;

public class EqualizerActivity extends TTActivity {

	/**
	 * Preset names; indexes match equalizerPresetsBandsLevels, and the last slot is the "off"
	 * entry.
	 */
	private String[] equalizerPresetsNames;
	private int equalizerPresetsCount = 0;
	private ArrayList<short[]> equalizerPresetsBandsLevels;
	
	private int[] equalizerBandsFreqs;
	private int equalizerBandsCount = 0;
	
	/**
	 * Band level limits. A seek bar has max upperEqLimit - lowerEqLimit and progress level +
	 * upperEqLimit, so with limits -1500 and 1500 the max is 3000 and level 0 sits at progress
	 * 1500.
	 */
	private int lowerEqLimit;
	private int upperEqLimit;
	
	private int eqVirtualizerStrength;
	private int eqBassBoostStrength;
	/**
	 * Selected preset index: the last index means off, count-5 is the custom slot, and count-4 to
	 * count-2 are the user presets.
	 */
	private int eqPresetEqualizerPreset;
	
	private boolean eqVirtualizerIsEnabled;
	private boolean eqBassBoostIsEnabled;
	private boolean eqPresetEqualizerIsEnabled;
	
	private TableLayout equalizerBands;
	private RelativeLayout btnPreset;
	private TextView textPreset;
	
	// Strength units per degree of knob rotation
	private double rotaryKnobRatio = 3.707;
	
	/**
	 * A single low-priority worker, shared by every instance, runs the knob preference commits one
	 * at a time in the order they were submitted, keeping them off the UI thread.
	 */
	static ExecutorService threadPool = Executors.newFixedThreadPool(1, new LowPriorityThreadFactory());
	
	/**
	 * requestWindowFeature has to run before setContentView, otherwise Android throws.
	 */
	public void onCreate(Bundle savedInstanceState) {
		getWindow().setFormat(PixelFormat.RGBA_8888); 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout._new_equalizer);
		
		initializeMainViews();
		initializeViews();
		
	}
	
	/**
	 * Walks the first equalizerBandsCount rows, relying on initializeViews having added one row
	 * per band.
	 */
	private void enableEqualizerViews() {
		
		for (int i=0; i< equalizerBandsCount; i++) {
			final View bandView = equalizerBands.getChildAt(i);
			SeekBar bandSeekBar = (SeekBar)bandView.findViewById(R.id.bandSeekBar);
			bandSeekBar.setEnabled(true);
			TextView textPreset = (TextView)bandView.findViewById(R.id.frequency);
			textPreset.setTextColor(0xffffffff);
		}
		
	}
	
	private void disableEqualizerViews() {
		
		for (int i=0; i< equalizerBandsCount; i++) {
			final View bandView = equalizerBands.getChildAt(i);
			SeekBar bandSeekBar = (SeekBar)bandView.findViewById(R.id.bandSeekBar);
			bandSeekBar.setEnabled(false);
			TextView textPreset = (TextView)bandView.findViewById(R.id.frequency);
			textPreset.setTextColor(Constants.LV_TEXT1_COLOR_OFFLINE);
		}
		
	}
	
	/**
	 * Must run after setContentView, because it looks up views and fills the bands table.
	 */
	private void initializeViews() {
		textPreset = (TextView) findViewById(R.id.textPreset);
		RotaryKnobView knob1, knob2;
		final ImageView lightImg1 = (ImageView)findViewById(R.id.light1);
		final ImageView lightImg2 = (ImageView)findViewById(R.id.light2);
		
		SharedPreferences mPrefs = getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, 0);
		final SharedPreferences.Editor ed = mPrefs.edit();
		
		final EqualizerSettings equalizerSettings = EqualizerSettings.getSharedInstance();
		
		equalizerBandsFreqs = equalizerSettings.getEqualizerBandsFreqs();
		equalizerPresetsBandsLevels = equalizerSettings.getEqualizerPresetsBandsLevels();
		equalizerPresetsNames = equalizerSettings.getEqualizerPresetsNames();
		
		if (equalizerBandsFreqs!=null) {
			equalizerBandsCount = equalizerBandsFreqs.length;
		}
		
		if (equalizerPresetsNames!=null) {
			equalizerPresetsCount = equalizerPresetsNames.length;
			// The last preset slot is the "off" choice, so its name is replaced with the localized
			// label.
			equalizerPresetsNames[equalizerPresetsCount - 1] = TTApplication.R().getString(R.string.ui__equalizer__preset_off);
		}
		
		 
		lowerEqLimit =  equalizerSettings.getLowerBandRangeLimit();
		upperEqLimit = equalizerSettings.getUpperBandRangeLimit();
		
		equalizerBands = (TableLayout) findViewById(R.id.equalizerBands);
		
		for (int i=0; i< equalizerBandsCount; i++) {
			 final View bandView = View.inflate(this, R.layout._new_equalizer_band, null);
			 final TextView freqText = (TextView)bandView.findViewById(R.id.frequency);
			 final SeekBar bandSeekBar = (SeekBar)bandView.findViewById(R.id.bandSeekBar);
			 
			 
			 bandSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener () {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
					// Saving a user preset (count-4 to count-2) writes the levels into that
					// preset. Editing any other preset copies the levels into the custom slot
					// count-5 and switches to it. With 10 presets, index 5 is custom, 6 to 8 are
					// user presets and 9 is off.
					if (eqPresetEqualizerPreset>=equalizerPresetsCount-4 && eqPresetEqualizerPreset<=equalizerPresetsCount-2) {
						for (int i=0; i< equalizerBandsCount; i++) {
							final View bandView = equalizerBands.getChildAt(i);
							final SeekBar bandSeekBar = (SeekBar)bandView.findViewById(R.id.bandSeekBar);
							// Converts progress back to a level: with upperEqLimit 1500, progress
							// 1000 gives -500.
							int bandLevel = bandSeekBar.getProgress() - upperEqLimit;
							
							equalizerSettings.setEqualizerPresetBandLevel(eqPresetEqualizerPreset, i, (short)bandLevel);
							// The key holds the user preset number from 1 to 3 followed by the
							// band index, so preset 6 of 10 for band 0 gives "eqUserPreset10".
							ed.putInt("eqUserPreset" + String.valueOf(eqPresetEqualizerPreset-(equalizerPresetsCount-5)) + String.valueOf(i), bandLevel);
							ed.commit();
						}
						
						if (PlayerService.getSharedService()!=null) {
							PlayerService.getSharedService().eqUpdatePresetEqualizer(true, (short)eqPresetEqualizerPreset);
						}
						
					} else {
						
						for (int i=0; i< equalizerBandsCount; i++) {
							final View bandView = equalizerBands.getChildAt(i);
							final SeekBar bandSeekBar = (SeekBar)bandView.findViewById(R.id.bandSeekBar);
							int bandLevel = bandSeekBar.getProgress() - upperEqLimit;
										
							equalizerSettings.setEqualizerPresetBandLevel(equalizerPresetsCount-5, i, (short)bandLevel);
							ed.putInt("eqCustomPreset" + String.valueOf(i), bandLevel);
							ed.commit();
						}
							
						ed.putInt("eqPresetEqualizerPreset", equalizerPresetsCount-5);
						ed.commit();
						
						equalizerSettings.setPresetEqualizerPreset((short)(equalizerPresetsCount-5));
						
						textPreset.setText(equalizerPresetsNames[equalizerPresetsCount-5]);
						
						if (PlayerService.getSharedService()!=null) {
							PlayerService.getSharedService().eqUpdatePresetEqualizer(true, (short)(equalizerPresetsCount-5));
						}
					
					}
					
				}
				 
			 });
			 
			    // Integer division picks the label: 60000 gives "60Hz" and 14000000 gives "14KHz".
			    int currentFreq = equalizerBandsFreqs[i];
			 
			    if (currentFreq < 1000000) {
				   freqText.setText(String.valueOf(equalizerBandsFreqs[i]/1000) + "Hz");
			    } else {
				   freqText.setText(String.valueOf(equalizerBandsFreqs[i]/1000000) + "KHz");
			    }
			        
			    equalizerBands.addView(bandView);
		}
		
		knob1 = (RotaryKnobView)findViewById(R.id.knobView1);
		eqVirtualizerIsEnabled = mPrefs.getBoolean("eqVirtualizerIsEnabled", false);
		eqVirtualizerStrength = mPrefs.getInt("eqVirtualizerStrength", 0);
		
		int angle;
		
		// Full strength 1000 is pinned to 270 degrees because 1000 / 3.707 truncates to 269.
		if (eqVirtualizerStrength == 1000) {
			angle = 270;
		} else {
			angle =  (int) (eqVirtualizerStrength/rotaryKnobRatio);
		}
		
		if (angle > 270) angle = 270;
		
		knob1.rotate(angle);
		
		if (angle > 0) lightImg1.setImageResource(R.drawable._new_equalizer_light_on);
		
		
		knob1.setKnobListener(new RotaryKnobView.RotaryKnobListener() {
			public void onKnobChanged(int arg) {
				if (arg>0) {
					// Angle to strength, capped at 1000: 100 degrees gives 370, and 270 degrees
					// gives 1000 after the cap.
					eqVirtualizerStrength = (int) (arg * rotaryKnobRatio);
					if (eqVirtualizerStrength>1000) eqVirtualizerStrength = 1000;
					// The runnable reads the field when it runs, not when it was submitted, so it
					// writes the latest strength.
					threadPool.submit(new Runnable() {
						public void run() {
							ed.putBoolean("eqVirtualizerIsEnabled", true);
							ed.putInt("eqVirtualizerStrength", eqVirtualizerStrength);
							ed.commit();
						}
					});
					
					lightImg1.setImageResource(R.drawable._new_equalizer_light_on);
					equalizerSettings.setVirtualizerIsEnabled(true);
					equalizerSettings.setVirtualizerStrength((short)eqVirtualizerStrength);
					if (PlayerService.getSharedService()!=null) {
						PlayerService.getSharedService().eqUpdateVirtualizer(true, (short)eqVirtualizerStrength);
					}
					
				} else {
					eqVirtualizerStrength = 0;
					threadPool.submit(new Runnable() {
						public void run() {
							ed.putBoolean("eqVirtualizerIsEnabled", false);
							ed.putInt("eqVirtualizerStrength", eqVirtualizerStrength);
							ed.commit();
						}
					});
					
					
					lightImg1.setImageResource(R.drawable._new_equalizer_light_off);
					equalizerSettings.setVirtualizerIsEnabled(false);
					equalizerSettings.setVirtualizerStrength((short)eqVirtualizerStrength);
					if (PlayerService.getSharedService()!=null) {
						PlayerService.getSharedService().eqUpdateVirtualizer(false, (short)0);
					}
					
			
				}
			}
		});
		
		
		knob2 = (RotaryKnobView)findViewById(R.id.knobView2);
		eqBassBoostIsEnabled = mPrefs.getBoolean("eqBassBoostIsEnabled", false);
		eqBassBoostStrength = mPrefs.getInt("eqBassBoostStrength", 0);
		
		// Uses the same angle mapping as the virtualizer knob.
		if (eqBassBoostStrength == 1000) {
			angle = 270;
		}  else  {
			angle =  (int) (eqBassBoostStrength/rotaryKnobRatio);
		}
		
		if (angle > 270) angle = 270;
		
		knob2.rotate(angle);
		
		if (angle > 0) lightImg2.setImageResource(R.drawable._new_equalizer_light_on);
		
		knob2.setKnobListener(new RotaryKnobView.RotaryKnobListener() {
			public void onKnobChanged(int arg) {
				if (arg>0) {
					eqBassBoostStrength =  (int) (arg * rotaryKnobRatio);
					if (eqBassBoostStrength>1000) eqBassBoostStrength=1000;
					threadPool.submit(new Runnable() {
						public void run() {
							ed.putBoolean("eqBassBoostIsEnabled", true);
							ed.putInt("eqBassBoostStrength", eqBassBoostStrength);
							ed.commit();
						}
					});
					
					lightImg2.setImageResource(R.drawable._new_equalizer_light_on);
					equalizerSettings.setBassBoostIsEnabled(true);
					equalizerSettings.setBassBoostStrength((short)eqBassBoostStrength);
					if (PlayerService.getSharedService()!=null) {
						PlayerService.getSharedService().eqUpdateBassBoost(true, (short)eqBassBoostStrength);
					}
					
				} else {
					eqBassBoostStrength = 0;
					threadPool.submit(new Runnable() {
						public void run() {
							ed.putBoolean("eqBassBoostIsEnabled", false);
							ed.putInt("eqBassBoostStrength", eqBassBoostStrength);
							ed.commit();
						}
					});
		
					lightImg2.setImageResource(R.drawable._new_equalizer_light_off);
					equalizerSettings.setBassBoostIsEnabled(false);
					equalizerSettings.setBassBoostStrength((short)eqBassBoostStrength);
					if (PlayerService.getSharedService()!=null) {
						PlayerService.getSharedService().eqUpdateBassBoost(false, (short)0);
					}
					
					
				}
			}
		});
		
		
		btnPreset = (RelativeLayout)findViewById(R.id.btnPreset);
		
		btnPreset.setOnClickListener(new View.OnClickListener () {
			public void onClick(View v) {
				showPresetDialog();
			}
		});
		
		
		eqPresetEqualizerIsEnabled = mPrefs.getBoolean("eqPresetEqualizerIsEnabled", false);
		// With no saved preset, the last index ("off") is the default.
		eqPresetEqualizerPreset = mPrefs.getInt("eqPresetEqualizerPreset", equalizerPresetsCount-1);
		if (equalizerPresetsNames!=null) {
			textPreset.setText(equalizerPresetsNames[eqPresetEqualizerPreset]);
		}
		
		// When the equalizer is off, the bars are greyed out and no levels are loaded. When it is
		// on, each bar gets the range as its max and the preset's level as its progress.
		if (!eqPresetEqualizerIsEnabled) {
			disableEqualizerViews();
		} else {
			for (int i=0; i< equalizerBandsCount; i++) {
				final View bandView = equalizerBands.getChildAt(i);
				final SeekBar bandSeekBar = (SeekBar)bandView.findViewById(R.id.bandSeekBar);
				 
				bandSeekBar.setMax(upperEqLimit - lowerEqLimit);
				bandSeekBar.setProgress(equalizerPresetsBandsLevels.get(eqPresetEqualizerPreset)[i] + upperEqLimit);
			}
		}
		
		
	}
	
	/**
	 * Does nothing when there are no preset names. Picking the last entry turns the equalizer off.
	 * Any other entry enables the bars, loads that preset's levels and tells the service. The
	 * single commit at the end saves both branches.
	 */
	private void showPresetDialog() {
		if (equalizerPresetsNames!=null) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setItems(equalizerPresetsNames, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								textPreset.setText(equalizerPresetsNames[which]);
								eqPresetEqualizerPreset = which;
								SharedPreferences mPrefs = getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, 0);
								final SharedPreferences.Editor ed = mPrefs.edit();
								final EqualizerSettings equalizerSettings = EqualizerSettings.getSharedInstance();
								
								if (which == equalizerPresetsCount - 1) {
									ed.putInt("eqPresetEqualizerPreset", eqPresetEqualizerPreset);
									ed.putBoolean("eqPresetEqualizerIsEnabled", false);
									equalizerSettings.setPresetEqualizerIsEnabled(false);
									disableEqualizerViews();
									if (PlayerService.getSharedService()!=null) {
										PlayerService.getSharedService().eqUpdatePresetEqualizer(false, (short)0);
									}
								} else {
									ed.putInt("eqPresetEqualizerPreset", eqPresetEqualizerPreset);
									ed.putBoolean("eqPresetEqualizerIsEnabled", true);
									equalizerSettings.setPresetEqualizerPreset((short)eqPresetEqualizerPreset);
									equalizerSettings.setPresetEqualizerIsEnabled(true);
									enableEqualizerViews();
									
									for (int i=0; i< equalizerBandsCount; i++) {
										View bandView = equalizerBands.getChildAt(i);
										SeekBar bandSeekBar = (SeekBar)bandView.findViewById(R.id.bandSeekBar);
						
										bandSeekBar.setMax(upperEqLimit - lowerEqLimit);
										bandSeekBar.setProgress(equalizerPresetsBandsLevels.get(which)[i] + upperEqLimit);
									}
									
									if (PlayerService.getSharedService()!=null) {
										PlayerService.getSharedService().eqUpdatePresetEqualizer(true, (short)eqPresetEqualizerPreset);
									}
									
								}
					
								ed.commit();
					
							}
					
				});
			
				alert.show();
			
			}
	}

	@Override
	public void onStop() {
		// The EasyTracker activityStart and activityStop calls bracket analytics tracking for this
		// screen.
		EasyTracker.getInstance(this).activityStop(this);
		super.onStop();
	}
	
	@Override
	public void onStart() {
		EasyTracker.getInstance(this).activityStart(this);
		super.onStart();
	}
	
}
