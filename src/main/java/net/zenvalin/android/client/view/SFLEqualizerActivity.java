/*
 * Builds an audio-effects screen for one audio session: onCreate reads the session ID from the
 * launching intent and attaches an Equalizer and a BassBoost to it. It then maps each of the
 * equalizer's bands onto one of twelve fixed slider boxes in the layout, and fills a preset
 * spinner with the device presets plus one user entry. Listener and runnable helper objects each
 * receive this activity and work through its package-visible fields, such as the equalizer,
 * bassBoost, bandSliders, userBandLevels and the level range. Settings are written to shared
 * preferences in onDestroy before both effects are released, and loadSettings reads the user band
 * levels back. onConfigurationChanged and onResume lay the two panels out side by side in
 * landscape and stacked in portrait.
 */
package net.zenvalin.android.client.view;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.archive.IoUtils;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.client.common.BackgroundTask;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.VerticalSeekBar;
import net.zenvalin.android.clnt.service.MusicPlayer;
import net.zenvalin.android.clnt.service.SFLBGService;

/**
 *  Equalizer UI/Controller.
 */
public class SFLEqualizerActivity extends SFLBaseActivity
{
	//===========================================================================
	// STATIC VARIABLES
	//===========================================================================
	
    /**
     *  Maps a band "slider box" element to an ID.
     *  
     *  Each band has a corresponding "slider box" view in the UI.
     */
    private static int[] bandSliderBoxIds = new int[]
	{
		R.id.sflequalizer_bandsliderbox1,
		R.id.sflequalizer_bandsliderbox2,
		R.id.sflequalizer_bandsliderbox3,
		R.id.sflequalizer_bandsliderbox4,
		R.id.sflequalizer_bandsliderbox5,
		R.id.sflequalizer_bandsliderbox6,
		R.id.sflequalizer_bandsliderbox7,
		R.id.sflequalizer_bandsliderbox8,
		R.id.sflequalizer_bandsliderbox9,
		R.id.sflequalizer_bandsliderbox10,
		R.id.sflequalizer_bandsliderbox11,
		R.id.sflequalizer_bandsliderbox12
	};

	/**
	 *  Maps a band "slider element (seekbar)" to an ID.
	 */
	private static int[] bandSliderIds = new int[]
	{
		R.id.sflequalizer_band_slider_1,
		R.id.sflequalizer_band_slider_2,
		R.id.sflequalizer_band_slider_3,
		R.id.sflequalizer_band_slider_4,
		R.id.sflequalizer_band_slider_5,
		R.id.sflequalizer_band_slider_6,
		R.id.sflequalizer_band_slider_7,
		R.id.sflequalizer_band_slider_8,
		R.id.sflequalizer_band_slider_9,
		R.id.sflequalizer_band_slider_10,
		R.id.sflequalizer_band_slider_11,
		R.id.sflequalizer_band_slider_12
	};

	/**
	 *  Maps a band "slider label" to an ID. 
	 */
	private static int[] bandLabelIds = new int[]
	{
		R.id.sflequalizer_band_label_1,
		R.id.sflequalizer_band_label_2,
		R.id.sflequalizer_band_label_3,
		R.id.sflequalizer_band_label_4,
		R.id.sflequalizer_band_label_5,
		R.id.sflequalizer_band_label_6,
		R.id.sflequalizer_band_label_7,
		R.id.sflequalizer_band_label_8,
		R.id.sflequalizer_band_label_9,
		R.id.sflequalizer_band_label_10,
		R.id.sflequalizer_band_label_11,
		R.id.sflequalizer_band_label_12
	};

	/**
	 *  Maps a "band info textview (dB gain: ...)" to an ID.
	 */
	private static int[] bandInfoIds = new int[]
	{
		R.id.sflequalizer_bandinfo1,
		R.id.sflequalizer_bandinfo2,
		R.id.sflequalizer_bandinfo3,
		R.id.sflequalizer_bandinfo4,
		R.id.sflequalizer_bandinfo5,
		R.id.sflequalizer_bandinfo6,
		R.id.sflequalizer_bandinfo7,
		R.id.sflequalizer_bandinfo8,
		R.id.sflequalizer_bandinfo9,
		R.id.sflequalizer_bandinfo10,
		R.id.sflequalizer_bandinfo11,
		R.id.sflequalizer_bandinfo12
	};

	/**
	 *  Maps a "band info row (Horizontal layout)" to an ID.
	 */
	private static int[] bandInfoRowIds = new int[]
	{
		R.id.sflequalizer_bandinforow1,
		R.id.sflequalizer_bandinforow2,
		R.id.sflequalizer_bandinforow3,
		R.id.sflequalizer_bandinforow4,
		R.id.sflequalizer_bandinforow5,
		R.id.sflequalizer_bandinforow6
	};
	
    
	//===========================================================================
	// VARIABLES
	//===========================================================================
	
    /** Threading locking object. */
    private Object lock = new Object();
    
    CancellableRequest playerService = null;

    /**
     * Created with no Looper argument, so it posts to the thread that constructs the activity;
     * used only for the delayed layout refresh.
     */
    Handler handler = new Handler();
    
    SFLBGService bgService = null;
    
    MusicPlayer serviceClient = null;
    
    /** Device Density */
    private float density = 0.0f;
    
    /** Closing flag. */
    private boolean destroyed = false;
    
    /** Audio session ID. */
    private int sessionId = 0;

    /* Equalizer variables */
    
    Equalizer equalizer = null;
    
    /**
     * Stays null when the BassBoost constructor throws in onCreate; every use checks for null
     * first.
     */
    BassBoost bassBoost = null;
    
    /** The preset selector. */
    private Spinner presetSpinner = null;
    
    /** The presets available. */
    private EqPreset[] presets = null;
    
    /** The horizontal scroll view for the bands. */
    HorizontalScrollView bandScrollView = null;
    
    /** The container view for the band slider boxes. */
    LinearLayout bandSliderBox = null;
    
    /** The scrollbar. */
    SeekBar hScrollBar = null;
    
    /** The equalizer on/off switch. */
    private ToggleButton equalizerSwitch = null;

    /** The number of available frequency bands. */
    private int numberOfBands = 0;

    
    // ===================================================
    // EQUALIZER RANGE CONSTANTS
    // ===================================================
    
    /** The minimum level of equalization. */
    int minBandLevel = 0;

    /** The maximum level of equalization. */
    int maxBandLevel = 0;
    
    // ===================================================
    // EQUALIZER UI ELEMENTS
    // ===================================================
    
    /** The bass boost slider. */
    SeekBar bassBoostSlider = null;
    
    /** The band sliders. */
    SeekBar[] bandSliders = null;

    /** Stores user defined band levels. */
    int[] userBandLevels = null;
    
    /** The band info text views. */
    TextView[] bandInfoTexts = null;
    
    /** Stores the frequency ranges for each band. */
    int[][] bandFreqRanges = null;
    
    // ===================================================
    // INNER CLASSES
    // ===================================================
    
    private SeekBarTouchGuard sliderTouchListener = new SeekBarTouchGuard(this);
    
    EqScrollRunnable scrollChangeListener = new EqScrollRunnable(this);

    /** Used by BassBoost and Equalizer SeekBars. */
    private EqualizerSeekListener bassBoostListener = new EqualizerSeekListener(this);
    
    /** The main body container view. */
    private LinearLayout orientationLayout = null;
    
    /** Left-side container */
    private LinearLayout leftPanel = null;
    
    /** Right-side container. */
    private LinearLayout rightPanel = null;
    
    protected EqualizerBandUpdater activityCallback = new EqualizerBandUpdater(this);
    
    protected EqPresetApplyRunnable presetSelector = new EqPresetApplyRunnable(this);
    
    protected EqEnableRunnable equalizerCallback = new EqEnableRunnable(this);
    

    /** Implements hscrollbar listener. */
    SeekBar.OnSeekBarChangeListener hScrollListener = new EqSeekBarListener(this);
    
    /**
     * Posted on handler 500 ms after onCreate, after every configuration change and after every
     * resume, so one activity lifetime can queue it several times.
     */
    private Runnable layoutRefreshRunnable = new EqSeekBarLayoutUpdater(this);
    
    /** Preset item selected listener. */
    AdapterView.OnItemSelectedListener presetSelectedListener =
    		new EqPresetSelectedListener(this);

    private Runnable reconnectRunnable = new EqShowSeekBarsTask(this);
    
    private Runnable showRetryRunnable = new EqHideSeekBarsTask(this);

    private Runnable hideProgressRunnable = new EqRefreshTask(this);
    
	private Runnable refreshLevelsRunnable = new EqNoopTask(this);
	
	/** Service Connection */     
    private ServiceConnection serviceConnection = new EqServiceConnection(this);
	
    
    // =========================================================
    // PUBLIC METHODS
    // =========================================================
    
    
    /**
     *  Formats a Frequency value.
     *  
     *  @param freqhz The frequency value
     *  
     *  @return A human readable string with the frequency.
     */
    public String formatFrequency(int freqhz)
    {
    	// Input is read as milliHertz, the unit Equalizer.getCenterFreq and getBandFreqRange
    	// return. Values under 1000 yield an empty string.
    	String retv = "";
    	if (freqhz < 1000)
    	{
    		retv = "";
    	}
    	else if (freqhz >= 1000000)
    	{
    		// Example: 14000000 / 1000000 = 14, giving "14kHz"; integer division drops the
    		// fraction, so 3600000 becomes "3kHz".
    		int freqkhz = freqhz/1000000;
    		retv = freqkhz + "kHz";
    	}
    	else
    	{
    		// Example: 60000 / 1000 = 60, giving "60Hz"; 910000 gives "910Hz".
    		int freqkhz = freqhz/1000;
    		retv = freqkhz + "Hz";
    	}
    	
    	return retv;
    }

    /**
     *  Formats the frequency range and gain of a band.
     *  
     *  @param validArray The frequency range of the band.
     *  @param gainTri The band level in millibels.
     *  
     *  @return The formatted string.
     */
    protected String formatBandInfo(int[] validArray, int gainTri)
    {
    	String retv = "";
    	// Millibels to decibels: 300 becomes 3.0 and -1500 becomes -15.0, so a band of
    	// 60000..250000 mHz with gain 300 reads "60Hz-250Hz : 3.0dB".
    	float gaindb = gainTri/100.0f;
    	String gainstr = String.valueOf(gaindb);
    	String rangestr = formatRange(validArray);
    	retv = String.format("%s : %sdB", rangestr, gainstr);
    	return retv;
    }
    
    /**
     *  Selects a preset index; falls back to the user preset if not found.
     *  
     *  @param presetIndex
     */
	public void selectPreset(short presetIndex)
	{
		if (presetSpinner != null)
		{
			// selectItem starts at the item count, an index no item has, so it marks "no match"
			// until the loop finds the preset.
			int selectItem = 0;
			int userItem = 0;
	    	SpinnerAdapter adapt = presetSpinner.getAdapter();
	    	if (adapt != null)
	    	{
	    		// Each spinner item must be an EqPreset, because the cast below throws otherwise.
	    		// onCreate builds the list with the device presets first and the user entry (index
	    		// -1) last.
	    		selectItem = adapt.getCount();
	    		for (int i=0; i<adapt.getCount(); i++)
	    		{
	    			EqPreset p = (EqPreset) adapt.getItem(i);
	    			if (p != null)
	    			{
	    				if (presetIndex == p.presetIndex)
	    				{
	    					selectItem = i;
	    					break;
	    				}
	    				else if (p.presetIndex < 0)
	    				{
	    					userItem = i;
	    				}
	    			}
	    		}
	    		
	    		// Example: with device presets 0..4 and the user entry at position 5, a request
	    		// for 7 finds nothing, selectItem stays 6 and falls back to 5. A request for -1
	    		// matches the user entry directly.
	    		if (selectItem >= adapt.getCount())
	    		{
	    			selectItem = userItem;
	    		}
	    		
	    		// The second argument asks the spinner to animate the change; the selection can
	    		// reach presetSelectedListener, which onCreate attaches before it first calls this
	    		// method.
	    		presetSpinner.setSelection(selectItem, true);
	    	}
		}
	}
    
    /**
     *  Formats frequency range information.
     *  
     *  @param validArray The array which holds the valid range information.
     *      
     *  @return A string in the format "lowerfreq-higherfreq".
     */
    public String formatRange(int[] validArray)
    {
    	String retv = "";
    	// validArray must hold at least two values, low at index 0 and high at index 1, or an
    	// ArrayIndexOutOfBoundsException is thrown.
    	retv += formatFrequency(validArray[0]);
    	retv += "-";
    	retv += formatFrequency(validArray[1]);
    	return retv;
    }
    
    /**
     *  Show progress indicator.
     */
    public void showProgress(boolean lockscreen)
    {
        View progView = findViewById(R.id.sflmusicplayer_progress);
        if (progView != null)
        {
            progView.setVisibility(View.VISIBLE);
            // In lock-screen mode the overlay is left non-clickable; otherwise it is clickable.
            progView.setClickable(!lockscreen);
        }
    }
    
    /**
     *  Hides progress indicator.
     */
    public void hideProgress()
    {
    	View progView = findViewById(R.id.sflmusicplayer_progress);
    	if (progView != null)
    	{
    		progView.setVisibility(View.GONE);
    	}
    }

	// =========================================================
	// INTERNAL PROCESSING
	// =========================================================
    
    /** {@inheritDoc} */
    @Override
    protected void onFetchStart(int fetchCode)
    {
        // Only fetch code 2 has an action; every other code is ignored.
        switch (fetchCode)
        {
           case 2 :
           {
              /* Return to the login screen. */
              Intent nIntent = new Intent(this, SFLLoginActivity.class);
              // CLEAR_TOP removes the activities above an existing login activity in the task, so
              // the user lands on it instead of a second copy.
              nIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              startActivity(nIntent);
           }
        }
    }
    
    /** {@inheritDoc} */
    @Override
    protected void onFetchEnd(int fetchCode)
    {
    }
    
    /** {@inheritDoc} */
    @Override
    protected void onFetchError(int fetchCode)
    {
    }

    /*===========================================================================
     * Updates bass boost UI controls.
     *==========================================================================*/
    /**
     *  Updates slider position/enabled-disabled state.
     */
    public void updateBassBoost()
    {
    	if ((bassBoostSlider != null) && (bassBoost != null))
    	{
    		try
    		{
	    		// The rounded strength, 0 to 1000 per the BassBoost API, is used directly as
	    		// slider progress, so the slider's maximum has to match that range.
	    		short bg = bassBoost.getRoundedStrength();
	    		bassBoostSlider.setProgress(bg);
	    		// Devices that cannot set strength still show the current value but have the
	    		// slider disabled. Any effect error, such as use after release, is caught and only
	    		// logged.
	    		if (bassBoost.getStrengthSupported())
	    		{
	    			bassBoostSlider.setEnabled(true);
	    		}
	    		else
	    		{
	    			bassBoostSlider.setEnabled(false);
	    		}
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
    }
    
    /*===========================================================================
     * Updates 'equalize' bands UI controls.
     *==========================================================================*/
    public void updateBandSliders()
    {
    	try
    	{
    		/* Get enabled state from the equalizer, not from
    		 * the 'equalizerSwitch' object. */ 
    		boolean enabled = equalizer.getEnabled();
    		// The preset spinner follows the equalizer's own enabled state, so presets cannot be
    		// picked while the effect is off.
    		presetSpinner.setEnabled(enabled);
    		for (int i=0; i<bandSliders.length; i++)
    		{
	    		// Each band has its own try block, so a failure on one band still lets the
	    		// remaining sliders refresh.
	    		try
	    		{
		    		SeekBar bsl = bandSliders[i];
		    		if (bsl != null)
		    		{
		    			short gainLevel = 0;
		    			// Without an equalizer the gain stays 0, which maps to the 50 percent
		    			// midpoint below.
		    			if (equalizer != null)
		    				gainLevel = equalizer.getBandLevel((short) i);
		    			
		    			if ((bandInfoTexts != null) && (bandFreqRanges != null))
		    			{
		    				String infoStr = formatBandInfo(bandFreqRanges[i],
		    						gainLevel);
		    				bandInfoTexts[i].setText(infoStr);
		    			}
		    			
		    			// Gain is turned into a 0-100 position around a midpoint of 50. Example:
		    			// range -1500..1500 gives gainRange 3000, so level 600 maps to 50 +
		    			// 60000/3000 = 70, -1500 maps to 0 and 1500 maps to 100. A zero range
		    			// throws ArithmeticException, which the per-band catch handles.
		    			int gainRange = maxBandLevel - minBandLevel;
		    			int gainPercent = (50 + ((gainLevel * 100)/gainRange));
		    			// Vertical sliders take their position through setProgressV rather than
		    			// setProgress.
		    			if (bsl instanceof VerticalSeekBar)
		    			{
		    				VerticalSeekBar vbsl = (VerticalSeekBar) bsl;
		    				vbsl.setProgressV(gainPercent);
		    			}
		    			else
		    			{
		    				bsl.setProgress(gainPercent);
		    			}
		    			
		    			// Slider enable state follows the equalizer, matching the preset spinner.
		    			bsl.setEnabled(enabled);
		    		}
	    		}
	    		catch (Exception e)
	    		{
	    			e.printStackTrace();
	    		}
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    // =========================================================
    // MEMBER METHODS
    // =========================================================
    
    /** 
     *  Saves the equalizer and bass boost settings in the shared preferences.
     */
    public boolean saveSettings()
    {
    	boolean appliedPreset = false;
    	// Same preference file name that loadSettings reads.
    	final String sharedPrefKey = "EQUALIZERCONF";
    	
    	try
    	{
    		Context c = getApplicationContext();
    		SharedPreferences sPref = c.getSharedPreferences(sharedPrefKey, Context.MODE_PRIVATE);
    		if (sPref != null)
    		{
	    		SharedPreferences.Editor sPrefEdit = sPref.edit();
	    		if (sPrefEdit != null)
	    		{
		    		if (equalizer != null)
		    		{
		    			Equalizer.Settings eqprops = equalizer.getProperties();
		    			if (eqprops != null)
		    			{
		    				// Levels are stored as comma-joined text: levels -300, 0 and 450
		    				// become "-300,0,450". The same buffer is cleared and reused for the
		    				// user levels.
		    				StringBuffer buffer = new StringBuffer();
		    				short[] blevels = eqprops.bandLevels;
		    				if (blevels != null)
		    				{
		    					for (int i=0; i<blevels.length; i++)
		    					{
		    						if (i > 0)
		    						{
		    							buffer.append(",");
		    						}
		    						
		    						short l = blevels[i];
		    						buffer.append(l);
		    					}
		    				}
		    				
		    				sPrefEdit.putString("BANDLEVELS", buffer.toString());
		    				// The preset index, enabled flag and bass strength are written, but
		    				// loadSettings reads back only USERBANDLEVELS.
		    				sPrefEdit.putInt("CURPRESET", eqprops.curPreset);
		    				sPrefEdit.putBoolean("ENABLED", equalizer.getEnabled());
		    				
		    				if (userBandLevels != null)
		    				{
		    					int[] blevels2 = userBandLevels;
		    					buffer.delete(0, buffer.length());
		    					for (int i=0; i<blevels2.length; i++)
		    					{
		    						if (i > 0)
		    						{
		    							buffer.append(",");
		    						}
		    						
		    						int l = blevels2[i];
		    						buffer.append(l);
		    					}
		    					
		    					sPrefEdit.putString("USERBANDLEVELS", buffer.toString());
		    				}
		    			}
		    		}
		    		
		    		if (bassBoost != null)
		    		{
		    			BassBoost.Settings bboosts = bassBoost.getProperties();
		    			if (bboosts != null)
		    			{
		    				sPrefEdit.putInt("BBSTRENGTH", bboosts.strength);
		    			}
		    		}
		    		
		    		// The result is the commit outcome: true only when the preferences were
		    		// written, false on a failed commit, and also false when anything before it
		    		// threw.
		    		boolean committed = sPrefEdit.commit();
		    		appliedPreset = committed;
	    		}
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	return appliedPreset;
    }
    
    /**
     *  Loads the saved user band levels, clamped to the equalizer's level range.
     *  
     *  @see #saveSettings()
     */
    public boolean loadSettings()
    {
    	boolean appliedPreset = false;
    	final String sharedPrefKey = "EQUALIZERCONF";
    	// Needs a live equalizer to know the level range and band count; without one it returns
    	// false and leaves userBandLevels alone.
    	if (equalizer == null)
    	{
    		return appliedPreset;
    	}
    	
    	try
    	{
    		SharedPreferences sPref = getSharedPreferences(sharedPrefKey, Context.MODE_PRIVATE);
    		
    		// A missing key yields "" and split gives [""], whose parse fails inside the loop and
    		// is caught, so every level keeps its old value.
    		String blStr = sPref.getString("USERBANDLEVELS", "");
    		String[] blevels = blStr.split(",");
	    	
	    	short[] prange = equalizer.getBandLevelRange();
	    	if ((prange == null) || (prange.length < 2))
	    	{
	    		return appliedPreset;
	    	}
	    	
	    	short min = prange[0];
	    	short max = prange[1];
	    	short numBands = equalizer.getNumberOfBands();
	    	
    		if (blevels != null)
    		{
    			if (userBandLevels == null)
    			{
    				// Only allocated when absent; an array from onCreate keeps its length, and the
    				// loop bound stops extra saved values from overflowing it.
    				userBandLevels = new int[numBands];
    			}
    			
		    	for (int i=0; i<blevels.length && (i<userBandLevels.length); i++)
		    	{
		    		try
		    		{
		    			// Each value is clamped to the device range. Example: with range
		    			// -1500..1500, "2000,-200,abc" stores 1500 and -200 and leaves the third
		    			// level unchanged.
		    			short level = (short) Integer.parseInt(blevels[i].trim());
		    			if (level < min)
		    			{
		    				level = min;
		    			}
		    			
		    			if (level > max)
		    			{
		    				level = max;
		    			}

		    			userBandLevels[i] = level;
		    		}
		    		catch (Exception e)
		    		{
		    			e.printStackTrace();
		    		}
		    	}
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	// Reached after any caught exception too, so true means only that the equalizer existed
    	// and reported a valid range.
    	appliedPreset = true;
    	return appliedPreset;
    }
    
    /**
     *  The orientation has changed.
     *  
     *  @param newConfig The current device configuration information.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        boolean isLandscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        
        // Landscape puts the panels side by side; portrait stacks them.
        orientationLayout.setOrientation(isLandscape ? LinearLayout.HORIZONTAL :
                                                    LinearLayout.VERTICAL);

        LinearLayout.LayoutParams leftLayout = (LinearLayout.LayoutParams) leftPanel
        .getLayoutParams();
        LinearLayout.LayoutParams rightLayout = (LinearLayout.LayoutParams) rightPanel
                                                    .getLayoutParams();

        // Landscape: width 0 with equal weights gives each panel half the width at full height.
        if (isLandscape)
        {
            leftLayout.weight = 1;
            leftLayout.width = 0;
            leftLayout.height = LinearLayout.LayoutParams.FILL_PARENT;

            rightLayout.weight = 1;
            rightLayout.width = 0;
            rightLayout.height = LinearLayout.LayoutParams.FILL_PARENT;
        }
        else
        {
            // Portrait: height 0 with weights 1.5 and 1 splits the height 60/40, for example 600
            // and 400 of 1000 pixels.
            leftLayout.weight = 1.5f;
            leftLayout.width = LinearLayout.LayoutParams.FILL_PARENT;
            leftLayout.height = 0;

            rightLayout.weight = 1;
            rightLayout.width = LinearLayout.LayoutParams.FILL_PARENT;
            rightLayout.height = 0;
        }
        
        // The refresh is queued 500 ms later instead of run now, so it comes after the new layout
        // parameters have been applied.
        handler.postDelayed(layoutRefreshRunnable, 500);
    }
    
    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        /* Get density */
        try
        {
        	DisplayMetrics dm = getResources().getDisplayMetrics();
        	// A failure is ignored and density keeps 0.0.
        	density = dm.density; 
        }
        catch (Exception e)
        {
        }
        
        onFetchDone();
        
        Intent nIntent = getIntent();
        setContentView(R.layout.sflequalizer);
        // Session 0 is used when the launching intent carries no SESSIONID extra.
        sessionId = nIntent.getIntExtra("SESSIONID", 0);
        
        orientationLayout = (LinearLayout) findViewById(R.id.sflequalizer_orientation_frm);
        leftPanel = (LinearLayout) findViewById(R.id.sflequalizer_frm1);
        rightPanel = (LinearLayout) findViewById(R.id.sflequalizer_frm2);

        bassBoostSlider = (SeekBar) findViewById(R.id.sflequalizer_bass_boost_slider);
        
        /*
       	 * Initializes Equalizer instance.
         */
        int priority = 0;
        boolean fail = false;
        // Priority 0 is passed to both effects. A failure here is fatal: a toast is shown and the
        // activity finishes, because every later step needs the equalizer.
        try
        {
        	equalizer = new Equalizer(priority, sessionId);
        }
        catch (Exception e)
        {
        	Toast toast = Toast.makeText(this, R.string.equalizer_init_fail, Toast.LENGTH_LONG);
        	toast.show();
        	e.printStackTrace();
        	fail = true;
        }
        
        /* Abort on any equalizer instantiation error */
        if (fail)
        {
        	finish();
        	return;
        }        
        
        // ================================================
        // Init bass boost.
        // ================================================
        
        try
        {
            // A missing BassBoost is not fatal; the screen still runs with the bass slider
            // disabled.
            bassBoost = new BassBoost(priority, sessionId);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        
        /* If BassBoost instantiation failed, disable its slider. */
        if (bassBoost == null)
        {
        	bassBoostSlider.setEnabled(false);
        }
        else
        {
        	bassBoostSlider.setEnabled(true);
            // This same listener is also attached to every band slider below.
            bassBoostSlider.setOnSeekBarChangeListener(bassBoostListener);
        }
        
        updateBassBoost();
        
        // ================================================
        
        Resources res = getResources();
        try
        {
            // Sets the millibel range used by updateBandSliders to map gains onto slider
            // positions.
            short[] prange = equalizer.getBandLevelRange();
            minBandLevel = prange[0];
            maxBandLevel = prange[1];
            
            numberOfBands = equalizer.getNumberOfBands();
            bandSliders = new SeekBar[numberOfBands];
            userBandLevels = new int[numberOfBands];
            bandInfoTexts = new TextView[numberOfBands];
            bandFreqRanges = new int[numberOfBands][];
            // With an active device preset the saved user levels are loaded; with no preset
            // (negative index) the live band levels are taken as the user levels in the loop
            // below.
            short presetIndex = equalizer.getCurrentPreset();
            if (presetIndex >= 0)
            {
            	loadSettings();
            }
            
            // Walks all twelve layout boxes, not just the device bands. A device with more than
            // twelve bands keeps null slider entries past the twelfth, which updateBandSliders
            // skips.
            for (int i=0; i<bandSliderBoxIds.length; i++)
            {
            	View boxView = findViewById(bandSliderBoxIds[i]);
            	if (i < numberOfBands)
            	{
	            	TextView labelText = (TextView) boxView.findViewById(bandLabelIds[i]);
	            	
	            	/* Set band label */
	            	int freq0 = equalizer.getCenterFreq((short) i);
	            	String freq0str = formatFrequency(freq0);
	            	labelText.setText(freq0str);

	            	SeekBar bandSlider = (SeekBar) boxView.findViewById(bandSliderIds[i]);
	            	bandSliders[i] = bandSlider;

	            	/* Band info textview. */
	            	bandInfoTexts[i] = (TextView) findViewById(bandInfoIds[i]);

	            	// Overwrites any value loadSettings stored for this band, since the live
	            	// levels are the user levels here.
	            	if (presetIndex < 0)
	            	{
	            		/* No preset active : the current levels are the
	            		 * user-defined band levels.
	            		 */
	            		userBandLevels[i] = equalizer.getBandLevel((short) i);
	            	}
	            	
	            	if (bandSlider != null)
	            	{
	            		bandSlider.setOnSeekBarChangeListener(bassBoostListener);
	            	}

	            	// Each range is kept as [low, high] in milliHertz for formatBandInfo.
	            	bandFreqRanges[i] = equalizer.getBandFreqRange((short) i);
	            	boxView.setVisibility(View.VISIBLE);
            	}
            	else
            	{
            		/* 
            		 * Hide 'slider band label' and 'slider'
            		 * elements, only **if** number of bands
            		 * is less then total defined in layout.
            		 */
            		View infoView = findViewById(bandInfoIds[i]);
                  	// INVISIBLE keeps the info text's space in its row, so a visible neighbour in
                  	// the same row keeps its place.
                  	infoView.setVisibility(View.INVISIBLE);
            		
            		boxView.setVisibility(View.GONE);
            		
            		/* Each info row holds two bands. */
            		if ((i % 2) == 0)
            		{
            			// Example: with 5 bands, i = 5..11 are hidden and even i = 6, 8, 10 hide
            			// rows 3, 4 and 5; row 2 holds bands 4 and 5 and stays because band 4 is
            			// shown.
            			View rowView = findViewById(bandInfoRowIds[i/2]);
            			rowView.setVisibility(View.GONE);
        			}
            	}
            }
            
            short numPresets = equalizer.getNumberOfPresets();
            // One slot more than the device presets, for the user entry appended after the loop.
            presets = new EqPreset[numPresets+1];
            
            int i=0;
            for (i=0; i<numPresets; i++)
            {
            	String nName = equalizer.getPresetName( (short) i );
            	EqPreset npreset = new EqPreset((short) i, nName);
            	presets[i] = npreset;
            }
            
            String name = res.getString(R.string.equalizer_preset_user);
            // i equals numPresets after the loop, so the user entry takes the last slot with index
            // -1, the marker selectPreset treats as the fallback.
            presets[i] = new EqPreset((short) -1, name);
            
            presetSpinner = (Spinner) findViewById(R.id.sflequalizer_preset);
            ArrayAdapter<EqPreset> adapter = new ArrayAdapter<EqPreset>(
            		this, R.layout.equalizer_preset_spinner, presets);
            adapter.setDropDownViewResource(R.layout.equalizer_preset_spinner_item);
            presetSpinner.setAdapter(adapter);
            presetSpinner.setOnItemSelectedListener(presetSelectedListener);
            
            int pIndex = equalizer.getCurrentPreset();
            // The listener is already attached, so this initial selection goes through the same
            // path as a user choice.
            selectPreset((short) pIndex);
            
    		bandSliderBox = (LinearLayout) findViewById(R.id.sflequalizer_bandsliderbox);
    		bandScrollView = (HorizontalScrollView) findViewById(R.id.sflequalizer_bandscrollview);
            // Touches on the band scroll view go to EqTouchBlocker; hScrollBar, wired just below,
            // is the other input the band area gets.
            bandScrollView.setOnTouchListener(new EqTouchBlocker(this));
    		hScrollBar = (SeekBar) findViewById(R.id.sflequalizer_hscrollbar);
    		
    		handler.postDelayed(layoutRefreshRunnable, 500);

            /*
             * Init scrollbar.
             */
            hScrollBar.setOnSeekBarChangeListener(hScrollListener);
            
            equalizerSwitch = (ToggleButton) findViewById(R.id.sflequalizer_equalizer_switch);
            equalizerSwitch.setOnClickListener(new EqToggleListener(this));
            // The toggle starts from the equalizer's real enabled state.
            equalizerSwitch.setChecked(equalizer.getEnabled());
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        	
        	Toast toast = Toast.makeText(this, R.string.equalizer_init_fail, Toast.LENGTH_LONG);
        	toast.show();
        	e.printStackTrace();
        	fail = true;
        }
        
        /* Abort on any equalizer initialization error */
        if (fail)
        {
        	// Any failure while building the band UI, such as a missing view, also closes the
        	// screen.
        	finish();
        	return;
        }        
   	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        destroyed = true;
        
        // Settings are read before release, because a released effect throws on use, and
        // saveSettings would then only log the error and save nothing.
        saveSettings();
        if (equalizer != null)
        {
        	equalizer.release();
        }
        
        if (bassBoost != null)
        {
        	bassBoost.release();
        }
    }

    /**
     *  Goes back to previous screen.
     *  
     *  This method is called when the "backbutton" is clicked.
     */
    public void onGoBackBtnClick(View view)
    {
    	startRequest(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            IoUtils.reportMessage("SFLMusicPlayerActivity : back key pressed");
        }
        // The back key is only logged; super still handles it normally.
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        // 2 is Configuration.ORIENTATION_LANDSCAPE; the layout below matches
        // onConfigurationChanged so the panels are right after returning to the screen.
        boolean isLandscape = (2 == getResources().getConfiguration().orientation);
        handler.postDelayed(layoutRefreshRunnable, 500);

        orientationLayout.setOrientation(isLandscape ? LinearLayout.HORIZONTAL :
                                                    LinearLayout.VERTICAL);

        LinearLayout.LayoutParams leftLayout = (LinearLayout.LayoutParams) leftPanel
        .getLayoutParams();
        LinearLayout.LayoutParams rightLayout = (LinearLayout.LayoutParams) rightPanel
                                                    .getLayoutParams();

        if (isLandscape)
        {
            leftLayout.weight = 1;
            leftLayout.width = 0;
            leftLayout.height = LinearLayout.LayoutParams.FILL_PARENT;

            rightLayout.weight = 1;
            rightLayout.width = 0;
            rightLayout.height = LinearLayout.LayoutParams.FILL_PARENT;
        }
        else
        {
            leftLayout.weight = 1.5f;
            leftLayout.width = LinearLayout.LayoutParams.FILL_PARENT;
            leftLayout.height = 0;

            rightLayout.weight = 1;
            rightLayout.width = LinearLayout.LayoutParams.FILL_PARENT;
            rightLayout.height = 0;
        }

        onMessageReceived("", "");
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public BackgroundTask createRequest()
    {
        // Returns null, so this screen supplies no background request.
        return null;
    }

    @Override
    public void onStepResult(int progress, int total,
                             DownloadManager manager)
    {
    }

    @Override
    public void onStepError(int error, int total, DownloadManager manager)
    {
    }

    @Override
    public void onStepDone(int progress, int total, DownloadManager manager)
    {
    }

    @Override
    public void onMessageReceived(final String header, final String body)
    {
    }
    
    @Override
    protected String getScreenTag()
    {
        return "equalizeractivity";
    }
    
    
    @Override
    public boolean shouldAutoBind()
    {
        // Returns false, so the base activity is told not to bind automatically; this screen works
        // only with the effects it creates itself.
        return false;
    }
}
