/*
 * Builds one screen of audio controls as children of a single FrameLayout and keeps them in step
 * with a shared state object taken from the hosting activity. The constructor creates each child
 * in drawing order and wires its click, touch or seek listener, most of which get the host and an
 * integer code. It then runs the update methods once, so the screen starts from current state. The
 * public update methods push later state into the views, while setZone and cycleZone pick which of
 * three volumes the dial shows and relabel the volume titles. onLayout copies rectangles from the
 * activity's layout metrics into each child's margins and size whenever this view's bounds change.
 */
package app.ui;

import android.animation.StateListAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.veltavo.drbtm2.MainActivity;
import com.veltavo.drbtm2.R;

import base.RectHolder;
import support.ViewHelper;

/**
 * Children are placed by explicit left and top margins plus exact sizes from the activity's
 * metrics, not by gravity, so every position on screen comes from onLayout.
 */
public final class ZoneControlView extends FrameLayout {

    /**
     * Pairing panel with a background image, a status title and a device list, assembled by the
     * constructor field by field; it is the first child added, so every other control draws over
     * it.
     */
    public final SlidingDevicePanel blePairView;
    public final ImageView logoView;
    public final ImageButton phoneButton;
    public final ToggleButton ledButton;
    public final ControlPanel ledPanel;
    public final ImageButton nextButton;
    public final ImageButton prevButton;
    public final ImageButton playButton;
    public final TextView trebleTitle;
    public final TextView trebleMinLabel;
    public final TextView trebleMaxLabel;
    public final TextView bassTitle;
    public final TextView bassMinLabel;
    public final TextView bassMaxLabel;
    public final TextView zone1Label;
    public final TextView zone2Label;
    public final ToggleButton zone1Toggle;
    public final ToggleButton zone2Toggle;
    public final BassTrebleSeekBar bassSeekBar;
    public final BassTrebleSeekBar trebleSeekBar;
    public final TextView minLabel;
    public final TextView maxLabel;
    public final TextView midLabel;
    /**
     * Rotary volume control; setZone copies the zone into its selectedThumb, and updateVolume uses
     * that value to choose which volume and which maximum the arc shows.
     */
    public final KnobControl circularVolumeDial;
    /**
     * Second volume area whose titleLabel and shadowLabel are rewritten by setZone to name the two
     * volumes not named on masterVolumeLabel.
     */
    public final VolumeBarView zoneVolumePanel;
    public final ImageButton masterButton;
    public final TextView masterVolumeLabel;
    public final ControlHost activity;
    /**
     * Selected zone, 0 to 2 as used by cycleZone and setZone; setZone stores any int it is given,
     * and values other than 1 or 2 are labelled and read as the master volume.
     */
    public int zone;
    /**
     * Shared state read for tone, mute and LED values; the constructor gives the same object to
     * the dial as settings, and updateVolume reads the volumes through that copy.
     */
    public final BleApp volumeState;
    
    /**
     * Zone the constructor selects, and the one cycleZone lands on when moving forward from zone 2
     * or backward from zone 1.
     */
    public static final int INITIAL_ZONE = 0;

    /**
     * activity must be a MainActivity. It is cast to reach systemData here and screenLayout in
     * onLayout, so any other ControlHost throws ClassCastException. Children are added in drawing
     * order, because FrameLayout draws later children over earlier ones.
     */
    public ZoneControlView(Context context, ControlHost activity) {
        super(context);
        new ViewHelper(this);
        this.activity = activity;
        // The reference is read once here, so later updates keep using this object even if the
        // activity's systemData field is given a new one.
        this.volumeState = ((MainActivity) activity).systemData;
        // The panel's own children are created against its context and added to it before the
        // panel itself is added to this view.
        this.blePairView = new SlidingDevicePanel(this.getContext());
        Log.d("SlidingDevicePanel", "BlePairView: ");
        this.blePairView.host = this.activity;
        this.blePairView.background = new ImageView(this.blePairView.getContext());
        this.blePairView.background.setImageResource(R.drawable.blepairviewbackground);
        this.blePairView.addView(this.blePairView.background);
        this.blePairView.title = new TextView(this.blePairView.getContext());
        this.blePairView.title.setTextColor(Color.GRAY);
        this.blePairView.title.setGravity(Gravity.CENTER_VERTICAL);
        this.blePairView.title.setText(R.string.ble_searching);
        this.blePairView.addView(this.blePairView.title);
        this.blePairView.deviceList = new ListView(this.blePairView.getContext());
        this.blePairView.addView(this.blePairView.deviceList);
        this.addView(this.blePairView);
        // Hidden two ways: INVISIBLE stops drawing and touch delivery, and alpha 0 means showing
        // the panel also needs the alpha raised, not just the visibility changed.
        this.blePairView.setAlpha(0.0f);
        this.blePairView.setVisibility(View.INVISIBLE);
        this.logoView = new ImageView(this.getContext());
        this.logoView.setImageResource(R.drawable.logo);
        this.addView(this.logoView);
        this.phoneButton = new ImageButton(this.getContext());
        this.addView(this.phoneButton);
        this.phoneButton.setBackground(this.getContext().getDrawable(R.drawable.phone));
        // The integer given to each ButtonClickListener tells the controls apart: 0 and 1 for the
        // two zone toggles, 2 to 5 for phone, next, previous and play. The PopupTouchListener
        // indices 0 to 3 follow the same four buttons in that order.
        this.phoneButton.setOnClickListener(new ButtonClickListener(this, activity, 2));
        this.phoneButton.setOnTouchListener(new PopupTouchListener(0, this));
        (this.ledButton = new ToggleButton(this.getContext())).setTextOn("");
        this.ledButton.setTextOff("");
        this.ledButton.setText((CharSequence)"");
        this.ledButton.setBackground(this.getContext().getDrawable(R.drawable.button_led_control_selector));
        this.addView(this.ledButton);
        // VisibilityClickListener codes: 1 here for the LED toggle, 0 for masterButton further
        // down.
        this.ledButton.setOnClickListener(new VisibilityClickListener(this, 1));
        this.nextButton = new ImageButton(this.getContext());
        this.addView(this.nextButton);
        this.nextButton.setBackground(this.getContext().getDrawable(R.drawable.button_next));
        this.nextButton.setOnClickListener(new ButtonClickListener(this, activity, 3));
        this.nextButton.setOnTouchListener(new PopupTouchListener(1, this));
        this.prevButton = new ImageButton(this.getContext());
        this.addView(this.prevButton);
        this.prevButton.setBackground(this.getContext().getDrawable(R.drawable.button_prev));
        this.prevButton.setOnClickListener(new ButtonClickListener(this, activity, 4));
        this.prevButton.setOnTouchListener(new PopupTouchListener(2, this));
        this.playButton = new ImageButton(this.getContext());
        this.addView(this.playButton);
        // The button starts with the play icon. This call needs playButton to be assigned already.
        this.updatePlayIcon(false);
        this.playButton.setOnClickListener(new ButtonClickListener(this, activity, 5));
        this.playButton.setOnTouchListener(new PopupTouchListener(3, this));
        (this.trebleTitle = new TextView(this.getContext())).setText(R.string.Treble);
        this.addView(this.trebleTitle);
        this.trebleTitle.setTextColor(Color.LTGRAY);
        (this.trebleMinLabel = new TextView(this.getContext())).setGravity(Gravity.START);
        this.addView(this.trebleMinLabel);
        this.trebleMinLabel.setTextColor(Color.LTGRAY);
        (this.trebleMaxLabel = new TextView(this.getContext())).setGravity(Gravity.END);
        this.addView(this.trebleMaxLabel);
        this.trebleMaxLabel.setTextColor(Color.LTGRAY);
        (this.bassTitle = new TextView(this.getContext())).setText(R.string.Bass);
        this.addView(this.bassTitle);
        this.bassTitle.setTextColor(Color.LTGRAY);
        (this.bassMinLabel = new TextView(this.getContext())).setText(R.string.Treble);
        this.bassMinLabel.setGravity(Gravity.START);
        this.addView(this.bassMinLabel);
        this.bassMinLabel.setTextColor(Color.LTGRAY);
        (this.bassMaxLabel = new TextView(this.getContext())).setText(R.string.Treble);
        this.bassMaxLabel.setGravity(Gravity.END);
        this.addView(this.bassMaxLabel);
        this.bassMaxLabel.setTextColor(Color.LTGRAY);
        (this.zone1Label = new TextView(this.getContext())).setText(R.string.Zone1);
        this.addView(this.zone1Label);
        this.zone1Label.setTextColor(Color.LTGRAY);
        (this.zone2Label = new TextView(this.getContext())).setText(R.string.Zone2);
        this.addView(this.zone2Label);
        this.zone2Label.setTextColor(Color.LTGRAY);
        this.zone1Toggle = new ToggleButton(this.getContext());
        this.zone1Toggle.getStateListAnimator();
        // A null StateListAnimator drops the default state-driven animation, such as the elevation
        // change on press, so the toggle stays flat; zone2Toggle gets the same treatment.
        this.zone1Toggle.setStateListAnimator((StateListAnimator)null);
        this.zone1Toggle.setTextOn("");
        this.zone1Toggle.setTextOff("");
        this.zone1Toggle.setText((CharSequence)"");
        this.zone1Toggle.setBackground(this.getContext().getDrawable(R.drawable.toggle_selector));
        this.addView(this.zone1Toggle);
        this.zone1Toggle.setOnClickListener(new ButtonClickListener(this, activity, 0));
        this.zone2Toggle = new ToggleButton(this.getContext());
        this.zone2Toggle.setStateListAnimator((StateListAnimator)null);
        this.zone2Toggle.setTextOn("");
        this.zone2Toggle.setTextOff("");
        this.zone2Toggle.setText((CharSequence)"");
        this.zone2Toggle.setBackground(this.getContext().getDrawable(R.drawable.toggle_selector));
        this.addView(this.zone2Toggle);
        this.zone2Toggle.setOnClickListener(new ButtonClickListener(this, activity, 1));
        this.bassSeekBar = new BassTrebleSeekBar(this.getContext());
        this.bassSeekBar.setBackgroundColor(Color.TRANSPARENT);
        this.addView(this.bassSeekBar);
        // Max is set before progress because a SeekBar clamps progress to its current max. A
        // fractional maxTone is truncated by the int cast. The change listener is attached only
        // after these initial values, so they are not reported to it.
        this.bassSeekBar.setMax((int)this.volumeState.connection.maxTone);
        this.bassSeekBar.setProgress((int)this.volumeState.bleState.masterBass);
        this.bassSeekBar.setOnSeekBarChangeListener(new SeekBarListener(this, activity, 0));
        this.trebleSeekBar = new BassTrebleSeekBar(this.getContext());
        this.trebleSeekBar.setBackgroundColor(Color.TRANSPARENT);
        this.addView(this.trebleSeekBar);
        this.trebleSeekBar.setMax((int)this.volumeState.connection.maxTone);
        this.trebleSeekBar.setProgress((int)this.volumeState.bleState.masterTreble);
        this.trebleSeekBar.setOnSeekBarChangeListener(new SeekBarListener(this, activity, 1));
        (this.minLabel = new TextView(this.getContext())).setGravity(Gravity.START);
        this.addView(this.minLabel);
        this.minLabel.setText(R.string.Min);
        this.minLabel.setTextColor(Color.LTGRAY);
        (this.maxLabel = new TextView(this.getContext())).setGravity(Gravity.END);
        this.addView(this.maxLabel);
        this.maxLabel.setText(R.string.Max);
        this.maxLabel.setTextColor(Color.LTGRAY);
        (this.midLabel = new TextView(this.getContext())).setGravity(Gravity.CENTER);
        this.addView(this.midLabel);
        this.midLabel.setText(R.string.Mid);
        this.midLabel.setTextColor(Color.LTGRAY);
        final KnobControl circularVolumeDial = new KnobControl(this.getContext());
        // These dial values are set before the arc and cover exist; rotateAngle and animSteps are
        // set again below once they do.
        circularVolumeDial.rotateAngle = 0.0f;
        circularVolumeDial.coverCurrAngle = 360.0f;
        circularVolumeDial.animSteps = 0;
        circularVolumeDial.thumbSelected = false;
        circularVolumeDial.clockwiseLock = false;
        circularVolumeDial.counterClockwiseLock = false;
        circularVolumeDial.coverRotation = 360.0f;
        circularVolumeDial.host = this.activity;
        circularVolumeDial.settings = ((MainActivity) this.activity).systemData;
        // The dial handles its own touch events; the cast requires KnobControl to implement
        // OnTouchListener, or this line throws ClassCastException.
        circularVolumeDial.setOnTouchListener((OnTouchListener)circularVolumeDial);
        final ArcProgressView arc = new ArcProgressView(circularVolumeDial.getContext());
        // The arc starts at progress 0 of 100, drawn from a start angle of -240 degrees with
        // round-capped 10 px strokes; updateVolume later replaces this maximum with the selected
        // zone's limit.
        arc.maxValue = 100;
        arc.strokePaint = new Paint();
        arc.strokePaint.setStyle(Paint.Style.STROKE);
        arc.strokePaint.setStrokeCap(Paint.Cap.ROUND);
        arc.strokePaint.setAntiAlias(true);
        arc.strokePaint.setDither(true);
        arc.strokePaint.setStrokeWidth(10.0f);
        arc.strokePaint.setColor(Color.GRAY);
        arc.trackPaint = new Paint();
        arc.trackPaint.setStyle(Paint.Style.STROKE);
        arc.trackPaint.setStrokeCap(Paint.Cap.ROUND);
        arc.trackPaint.setAntiAlias(true);
        arc.trackPaint.setDither(true);
        arc.trackPaint.setStrokeWidth(10.0f);
        arc.trackPaint.setColor(Color.RED);
        arc.gradientColors = new int[] { Color.RED, Color.RED };
        arc.progress = 0;
        arc.maxValue = 100;
        arc.startAngle = -240;
        circularVolumeDial.arc = arc;
        circularVolumeDial.arc.setBackgroundColor(Color.TRANSPARENT);
        circularVolumeDial.arc.setProgress(0);
        // Arc, cover and thumb are added in that order, so with a ViewGroup's default child order
        // the cover draws over the arc and the thumb over both.
        circularVolumeDial.addView(circularVolumeDial.arc);
        circularVolumeDial.coverView = new ImageView(circularVolumeDial.getContext());
        circularVolumeDial.coverView.setBackground(circularVolumeDial.getContext().getDrawable(
                R.drawable.circlarseekbar_rotate_button));
        circularVolumeDial.addView(circularVolumeDial.coverView);
        // The starting angle is taken from the dial once its arc exists and holds progress 0;
        // updateVolume recomputes it the same way after each new volume.
        circularVolumeDial.rotateAngle = circularVolumeDial.getProgressAngle();
        circularVolumeDial.animSteps = 0;
        circularVolumeDial.thumbView = new ImageView(circularVolumeDial.getContext());
        circularVolumeDial.addView(circularVolumeDial.thumbView);
        this.circularVolumeDial = circularVolumeDial;
        this.circularVolumeDial.setEnabled(true);
        this.addView(this.circularVolumeDial);
        // Its title and shadow labels stay blank until setZone runs at the end of the constructor.
        this.zoneVolumePanel = new VolumeBarView(this.getContext(), activity);
        this.addView(this.zoneVolumePanel);
        this.masterButton = new ImageButton(this.getContext());
        this.addView(this.masterButton);
        this.masterButton.setTag((Object)1);
        this.masterButton.setBackground(this.getContext().getDrawable(R.drawable.button_master_background));
        this.masterButton.setOnClickListener(new VisibilityClickListener(this, 0));
        (this.masterVolumeLabel = new TextView(this.getContext())).setText(R.string.MasterVolume);
        // Added after masterButton and given the same rectangle in onLayout, so the label text
        // draws over the button.
        this.addView(this.masterVolumeLabel);
        this.masterVolumeLabel.setGravity(Gravity.CENTER);
        this.masterVolumeLabel.setTextColor(Color.WHITE);
        this.ledPanel = new ControlPanel(this.getContext(), this.activity);
        // Added last, so the LED panel draws over every other child wherever their rectangles
        // overlap.
        this.addView(this.ledPanel);
        // Order matters: updateSystemParams calls setZone, which needs masterVolumeLabel and
        // zoneVolumePanel created, and loads the tone ranges. setZone then fixes the dial's
        // selectedThumb that updateVolume reads, and updateLedStatus needs ledPanel from just
        // above. updateConnectIcon(false) sets the same plain phone icon assigned when the button
        // was made.
        this.updateSystemParams();
        this.setZone(INITIAL_ZONE);
        this.updateVolume();
        this.updateLedStatus();
        this.updateConnectIcon(false);
    }

    // Action 2 selects the next zone, action 3 the previous one (zones 0..2, wrapping).
    public void cycleZone(final int action) {
        // Any zone other than 1 or 2 takes the default branch and is treated as zone 0, so zone 7
        // moves to 1 on action 2 and to 2 on action 3. Actions other than 2 and 3 change nothing.
        // Zone 1 with action 3 and zone 2 with action 2 both go to INITIAL_ZONE.
        switch (this.zone) {
            default:
                if (action == 2) {
                    this.setZone(1);
                }
                if (action == 3) {
                    this.setZone(2);
                    return;
                }
                break;
            case 1:
                if (action == 2) {
                    this.setZone(2);
                }
                if (action == 3) {
                    this.setZone(INITIAL_ZONE);
                }
                break;
            case 2:
                if (action == 2) {
                    this.setZone(INITIAL_ZONE);
                }
                if (action == 3) {
                    this.setZone(1);
                }
                break;
        }
    }

    /**
     * Stores zone with no range check and copies it to the dial's selectedThumb, then rotates
     * three names across the labels in the order master, zone 1, zone 2: masterVolumeLabel names
     * the selected one, the panel title the next, the shadow label the one after. Zone 1 gives
     * Zone1Volume, Zone2Volume and MasterVolume. The dial's values are not refreshed here;
     * updateVolume does that.
     */
    public void setZone(final int zone) {
        this.zone = zone;
        this.circularVolumeDial.selectedThumb = zone;
        final TextView masterVolumeLabel = this.masterVolumeLabel;
        final VolumeBarView zoneVolumePanel = this.zoneVolumePanel;
        final int zone2 = this.zone;
        if (zone2 == 1) {
            masterVolumeLabel.setText(R.string.Zone1Volume);
            zoneVolumePanel.titleLabel.setText(R.string.Zone2Volume);
            zoneVolumePanel.shadowLabel.setText(R.string.MasterVolume);
            return;
        }
        if (zone2 == 2) {
            masterVolumeLabel.setText(R.string.Zone2Volume);
            zoneVolumePanel.titleLabel.setText(R.string.MasterVolume);
            zoneVolumePanel.shadowLabel.setText(R.string.Zone1Volume);
            return;
        }
        // Reached for zone 0 and for every value other than 1 and 2.
        masterVolumeLabel.setText(R.string.MasterVolume);
        zoneVolumePanel.titleLabel.setText(R.string.Zone1Volume);
        zoneVolumePanel.shadowLabel.setText(R.string.Zone2Volume);
    }

    /**
     * The Boolean is unboxed by the if, so null throws NullPointerException; true shows the
     * connected phone icon, false the plain one.
     */
    public void updateConnectIcon(final Boolean b) {
        if (b) {
            this.phoneButton.setBackground(this.getContext().getDrawable(R.drawable.phone_connect));
            return;
        }
        this.phoneButton.setBackground(this.getContext().getDrawable(R.drawable.phone));
    }

    /**
     * Copies the three LED flags from shared state onto the panel's toggles; setChecked notifies a
     * checked-change listener only when the value actually changes.
     */
    public void updateLedStatus() {
        Log.d("ZoneControlView", "updateLedStatus: ");
        this.ledPanel.toggle1.setChecked(this.volumeState.led1);
        this.ledPanel.toggle2.setChecked(this.volumeState.led2);
        this.ledPanel.toggle3.setChecked(this.volumeState.led3);
    }

    /**
     * true selects the pause drawable and false the play drawable; the constructor starts with
     * false.
     */
    public void updatePlayIcon(final boolean b) {
        Log.d("ZoneControlView", "updatePlayStatus: ");
        if (b) {
            this.playButton.setBackground(this.getContext().getDrawable(R.drawable.button_pause));
            return;
        }
        this.playButton.setBackground(this.getContext().getDrawable(R.drawable.button_play));
    }

    /**
     * Reapplies the current zone's labels, then reloads tone limits, positions and range labels;
     * the dial is left to updateVolume. The seek bars already have listeners here, so each
     * setProgress that changes a value reaches them as onProgressChanged with fromUser false. Max
     * still comes first: if maxTone grows from 8 to 12 with masterBass 10, setting progress first
     * would clamp it to 8.
     */
    public void updateSystemParams() {
        Log.d("ZoneControlView", "updateSysPara: ");
        this.setZone(this.zone);
        this.bassSeekBar.setMax((int)this.volumeState.connection.maxTone);
        this.bassSeekBar.setProgress((int)this.volumeState.bleState.masterBass);
        this.trebleSeekBar.setMax((int)this.volumeState.connection.maxTone);
        this.trebleSeekBar.setProgress((int)this.volumeState.bleState.masterTreble);
        // The bars run from 0 to maxTone, while these labels show a range centred on zero. The
        // int cast binds before the division, and integer division truncates toward zero.
        // maxTone 12 gives -6 and 6; maxTone 13 also gives -6 and 6.
        this.trebleMinLabel.setText((CharSequence)String.format("%d", (int) -this.volumeState.connection.maxTone / 2));
        // String.format with %d uses the default locale, so the digits and minus sign follow the
        // device's language settings.
        this.trebleMaxLabel.setText((CharSequence)String.format("%d", (int)this.volumeState.connection.maxTone / 2));
        this.bassMinLabel.setText((CharSequence)String.format("%d", (int) -this.volumeState.connection.maxTone / 2));
        this.bassMaxLabel.setText((CharSequence)String.format("%d", (int)this.volumeState.connection.maxTone / 2));
    }

    /**
     * Refreshes tone positions, the dial and both zone toggles from shared state. The dial's
     * selectedThumb picks both the arc maximum and the value: 1 uses maxZoneVolume and
     * zone1Volume, 2 uses maxSubVolume and subWVolume, anything else maxVolume and masterVolume.
     * With selectedThumb 1, maxZoneVolume 30 and zone1Volume 12, the arc shows 12 of 30.
     */
    public void updateVolume() {
        Log.d("ZoneControlView", "updateVolume: ");
        this.bassSeekBar.setProgress((int)this.volumeState.bleState.masterBass);
        this.trebleSeekBar.setProgress((int)this.volumeState.bleState.masterTreble);
        final KnobControl circularVolumeDial = this.circularVolumeDial;
        final BleApp settings = circularVolumeDial.settings;
        final int selectedThumb = circularVolumeDial.selectedThumb;
        Integer volume;
        if (selectedThumb == 1) {
            circularVolumeDial.arc.maxValue = (int)settings.connection.maxZoneVolume;
            // maxValue is assigned as a field, bypassing any setter, so invalidate is needed for
            // the arc to redraw against the new scale.
            circularVolumeDial.arc.invalidate();
            // The unboxing cast throws NullPointerException if the state holds no value for this
            // zone. The same holds for zone1Mute and zone2Mute below.
            volume = (Integer)settings.bleState.zone1Volume;
        } else if (selectedThumb == 2) {
            circularVolumeDial.arc.maxValue = (int)settings.connection.maxSubVolume;
            circularVolumeDial.arc.invalidate();
            volume = (Integer)settings.bleState.subWVolume;
        } else {
            circularVolumeDial.arc.maxValue = (int)settings.connection.maxVolume;
            circularVolumeDial.arc.invalidate();
            volume = (Integer)settings.bleState.masterVolume;
        }
        // Progress is set after the new maximum, so it is drawn against the scale of the selected
        // zone.
        circularVolumeDial.arc.setProgress((int)volume);
        // The dial angle is derived from the arc's new progress, and requestLayout asks for a new
        // layout pass of the dial with that angle.
        circularVolumeDial.rotateAngle = circularVolumeDial.getProgressAngle();
        circularVolumeDial.requestLayout();
        // A checked toggle shows the mute flag set for that zone.
        this.zone1Toggle.setChecked((boolean)this.volumeState.bleState.zone1Mute);
        this.zone2Toggle.setChecked((boolean)this.volumeState.bleState.zone2Mute);
    }

    /**
     * super.onLayout first places children with the params they hold now; the params are rewritten
     * only when this view's bounds changed, so a relayout at the same bounds leaves them as they
     * are. Each child was added without explicit params, so FrameLayout gave it
     * FrameLayout.LayoutParams and the casts below hold.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!changed) {
            return;
        }
        // Each rectangle below becomes a child's left and top margins plus an exact width and
        // height: a Rect of (100, 50, 400, 250) gives margins 100 and 50 and a size of 300 by 200.
        final LayoutMetrics metrics = ((MainActivity) this.activity).screenLayout;

        final FrameLayout.LayoutParams dialParams = (FrameLayout.LayoutParams) this.circularVolumeDial.getLayoutParams();
        // The dial and the logo share logoRect, so the dial covers the logo exactly and, added
        // later, draws on top of it.
        final Rect dialRect = metrics.logoRect;
        dialParams.leftMargin = dialRect.left;
        dialParams.topMargin = dialRect.top;
        dialParams.width = dialRect.width();
        dialParams.height = dialRect.height();
        // Only the dial gets an explicit requestLayout; since requestLayout travels up through
        // this view, it also schedules the pass in which FrameLayout measures and places the other
        // children with the params edited below, after super.onLayout already ran with the old
        // ones.
        this.circularVolumeDial.requestLayout();

        final FrameLayout.LayoutParams pairParams = (FrameLayout.LayoutParams) this.blePairView.getLayoutParams();
        final Rect pairRect = metrics.itemLayout.listBounds;
        pairParams.leftMargin = pairRect.left;
        pairParams.topMargin = pairRect.top;
        pairParams.width = pairRect.width();
        pairParams.height = pairRect.height();

        final FrameLayout.LayoutParams logoParams = (FrameLayout.LayoutParams) this.logoView.getLayoutParams();
        final Rect logoRect = metrics.logoRect;
        logoParams.leftMargin = logoRect.left;
        logoParams.topMargin = logoRect.top;
        logoParams.width = logoRect.width();
        logoParams.height = logoRect.height();

        final FrameLayout.LayoutParams phoneParams = (FrameLayout.LayoutParams) this.phoneButton.getLayoutParams();
        final Rect phoneRect = metrics.powerButtonRect;
        phoneParams.leftMargin = phoneRect.left;
        phoneParams.topMargin = phoneRect.top;
        phoneParams.width = phoneRect.width();
        phoneParams.height = phoneRect.height();

        final FrameLayout.LayoutParams ledButtonParams = (FrameLayout.LayoutParams) this.ledButton.getLayoutParams();
        final Rect ledButtonRect = metrics.settingRect;
        ledButtonParams.leftMargin = ledButtonRect.left;
        ledButtonParams.topMargin = ledButtonRect.top;
        ledButtonParams.width = ledButtonRect.width();
        ledButtonParams.height = ledButtonRect.height();

        final FrameLayout.LayoutParams panelParams = (FrameLayout.LayoutParams) this.zoneVolumePanel.getLayoutParams();
        final RectHolder volumePanelBounds = metrics.ledHolder;
        final Rect panelRect = volumePanelBounds.rect;
        panelParams.leftMargin = panelRect.left;
        panelParams.topMargin = panelRect.top;
        panelParams.width = panelRect.width();
        panelParams.height = volumePanelBounds.rect.height();

        final FrameLayout.LayoutParams masterParams = (FrameLayout.LayoutParams) this.masterButton.getLayoutParams();
        final Rect masterRect = metrics.ledTitleRect;
        masterParams.leftMargin = masterRect.left;
        masterParams.topMargin = masterRect.top;
        masterParams.width = masterRect.width();
        masterParams.height = masterRect.height();

        // Text sizes are raw pixels from a base of 90 px, or 80 px for Min, Max and Mid, times the
        // metrics scale, with no density conversion: scale 0.5 gives 45 px.
        final float scale = metrics.scale;
        this.masterVolumeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 90.0f);
        final FrameLayout.LayoutParams masterLabelParams = (FrameLayout.LayoutParams) this.masterVolumeLabel.getLayoutParams();
        // The label takes the same rectangle as masterButton, and its centre gravity puts the text
        // in the middle of the button.
        masterLabelParams.leftMargin = masterRect.left;
        masterLabelParams.topMargin = masterRect.top;
        masterLabelParams.width = masterRect.width();
        masterLabelParams.height = masterRect.height();

        final FrameLayout.LayoutParams prevParams = (FrameLayout.LayoutParams) this.prevButton.getLayoutParams();
        final Rect prevRect = metrics.funcButtonRect;
        prevParams.leftMargin = prevRect.left;
        prevParams.topMargin = prevRect.top;
        prevParams.width = prevRect.width();
        prevParams.height = prevRect.height();

        final FrameLayout.LayoutParams nextParams = (FrameLayout.LayoutParams) this.nextButton.getLayoutParams();
        final Rect nextRect = metrics.backRect;
        nextParams.leftMargin = nextRect.left;
        nextParams.topMargin = nextRect.top;
        nextParams.width = nextRect.width();
        nextParams.height = nextRect.height();

        final FrameLayout.LayoutParams playParams = (FrameLayout.LayoutParams) this.playButton.getLayoutParams();
        final Rect playRect = metrics.centerButtonRect;
        playParams.leftMargin = playRect.left;
        playParams.topMargin = playRect.top;
        playParams.width = playRect.width();
        playParams.height = playRect.height();

        this.trebleTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 90.0f);
        final FrameLayout.LayoutParams trebleTitleParams = (FrameLayout.LayoutParams) this.trebleTitle.getLayoutParams();
        final Rect trebleTitleRect = metrics.functionRect;
        trebleTitleParams.leftMargin = trebleTitleRect.left;
        trebleTitleParams.topMargin = trebleTitleRect.top;
        trebleTitleParams.width = trebleTitleRect.width();
        trebleTitleParams.height = trebleTitleRect.height();

        this.trebleMinLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 90.0f);
        final FrameLayout.LayoutParams trebleMinParams = (FrameLayout.LayoutParams) this.trebleMinLabel.getLayoutParams();
        final Rect trebleMinRect = metrics.phoneVolumeDownRect;
        trebleMinParams.leftMargin = trebleMinRect.left;
        trebleMinParams.topMargin = trebleMinRect.top;
        trebleMinParams.width = trebleMinRect.width();
        trebleMinParams.height = trebleMinRect.height();

        this.trebleMaxLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 90.0f);
        final FrameLayout.LayoutParams trebleMaxParams = (FrameLayout.LayoutParams) this.trebleMaxLabel.getLayoutParams();
        final Rect trebleMaxRect = metrics.phoneVolumeUpRect;
        trebleMaxParams.leftMargin = trebleMaxRect.left;
        trebleMaxParams.topMargin = trebleMaxRect.top;
        trebleMaxParams.width = trebleMaxRect.width();
        trebleMaxParams.height = trebleMaxRect.height();

        this.bassTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 90.0f);
        final FrameLayout.LayoutParams bassTitleParams = (FrameLayout.LayoutParams) this.bassTitle.getLayoutParams();
        final Rect bassTitleRect = metrics.bottomFunction1Rect;
        bassTitleParams.leftMargin = bassTitleRect.left;
        bassTitleParams.topMargin = bassTitleRect.top;
        bassTitleParams.width = bassTitleRect.width();
        bassTitleParams.height = bassTitleRect.height();

        this.bassMinLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 90.0f);
        final FrameLayout.LayoutParams bassMinParams = (FrameLayout.LayoutParams) this.bassMinLabel.getLayoutParams();
        final Rect bassMinRect = metrics.carVolumeDownRect;
        bassMinParams.leftMargin = bassMinRect.left;
        bassMinParams.topMargin = bassMinRect.top;
        bassMinParams.width = bassMinRect.width();
        bassMinParams.height = bassMinRect.height();

        this.bassMaxLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 90.0f);
        final FrameLayout.LayoutParams bassMaxParams = (FrameLayout.LayoutParams) this.bassMaxLabel.getLayoutParams();
        final Rect bassMaxRect = metrics.carVolumeUpRect;
        bassMaxParams.leftMargin = bassMaxRect.left;
        bassMaxParams.topMargin = bassMaxRect.top;
        bassMaxParams.width = bassMaxRect.width();
        bassMaxParams.height = bassMaxRect.height();

        this.zone1Label.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 90.0f);
        final FrameLayout.LayoutParams zone1LabelParams = (FrameLayout.LayoutParams) this.zone1Label.getLayoutParams();
        final Rect zone1LabelRect = metrics.bottomFunction2Rect;
        zone1LabelParams.leftMargin = zone1LabelRect.left;
        zone1LabelParams.topMargin = zone1LabelRect.top;
        zone1LabelParams.width = zone1LabelRect.width();
        zone1LabelParams.height = zone1LabelRect.height();

        this.zone2Label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 90.0f * scale);
        final FrameLayout.LayoutParams zone2LabelParams = (FrameLayout.LayoutParams) this.zone2Label.getLayoutParams();
        final Rect zone2LabelRect = metrics.bottomFunction3Rect;
        zone2LabelParams.leftMargin = zone2LabelRect.left;
        zone2LabelParams.topMargin = zone2LabelRect.top;
        zone2LabelParams.width = zone2LabelRect.width();
        zone2LabelParams.height = zone2LabelRect.height();

        final FrameLayout.LayoutParams zone1ToggleParams = (FrameLayout.LayoutParams) this.zone1Toggle.getLayoutParams();
        final Rect zone1ToggleRect = metrics.button1Rect;
        zone1ToggleParams.leftMargin = zone1ToggleRect.left;
        zone1ToggleParams.topMargin = zone1ToggleRect.top;
        zone1ToggleParams.width = zone1ToggleRect.width();
        zone1ToggleParams.height = zone1ToggleRect.height();

        final FrameLayout.LayoutParams zone2ToggleParams = (FrameLayout.LayoutParams) this.zone2Toggle.getLayoutParams();
        final Rect zone2ToggleRect = metrics.button2Rect;
        zone2ToggleParams.leftMargin = zone2ToggleRect.left;
        zone2ToggleParams.topMargin = zone2ToggleRect.top;
        zone2ToggleParams.width = zone2ToggleRect.width();
        zone2ToggleParams.height = zone2ToggleRect.height();

        // Setting size before margins makes no difference, since nothing reads these params until
        // the next layout pass.
        final FrameLayout.LayoutParams bassSeekParams = (FrameLayout.LayoutParams) this.bassSeekBar.getLayoutParams();
        final Rect bassSeekRect = metrics.carVolumeRect;
        bassSeekParams.width = bassSeekRect.width();
        bassSeekParams.height = bassSeekRect.height();
        bassSeekParams.leftMargin = bassSeekRect.left;
        bassSeekParams.topMargin = bassSeekRect.top;

        final FrameLayout.LayoutParams trebleSeekParams = (FrameLayout.LayoutParams) this.trebleSeekBar.getLayoutParams();
        final Rect trebleSeekRect = metrics.phoneVolumeRect;
        trebleSeekParams.width = trebleSeekRect.width();
        trebleSeekParams.height = trebleSeekRect.height();
        trebleSeekParams.leftMargin = trebleSeekRect.left;
        trebleSeekParams.topMargin = trebleSeekRect.top;

        this.minLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 80.0f);
        final FrameLayout.LayoutParams minLabelParams = (FrameLayout.LayoutParams) this.minLabel.getLayoutParams();
        final Rect minLabelRect = metrics.throttleRect;
        minLabelParams.leftMargin = minLabelRect.left;
        minLabelParams.topMargin = minLabelRect.top;
        minLabelParams.width = minLabelRect.width();
        minLabelParams.height = minLabelRect.height();

        this.maxLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 80.0f);
        final FrameLayout.LayoutParams maxLabelParams = (FrameLayout.LayoutParams) this.maxLabel.getLayoutParams();
        final Rect maxLabelRect = metrics.gearRect;
        maxLabelParams.leftMargin = maxLabelRect.left;
        maxLabelParams.topMargin = maxLabelRect.top;
        maxLabelParams.width = maxLabelRect.width();
        maxLabelParams.height = maxLabelRect.height();

        this.midLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 80.0f);
        final FrameLayout.LayoutParams midLabelParams = (FrameLayout.LayoutParams) this.midLabel.getLayoutParams();
        final Rect midLabelRect = metrics.carLogoRect;
        midLabelParams.leftMargin = midLabelRect.left;
        midLabelParams.topMargin = midLabelRect.top;
        midLabelParams.width = midLabelRect.width();
        midLabelParams.height = midLabelRect.height();

        final FrameLayout.LayoutParams ledPanelParams = (FrameLayout.LayoutParams) this.ledPanel.getLayoutParams();
        // The LED panel's rectangle comes from a nested layout object, as the pairing list's
        // bounds do above.
        final Rect ledPanelRect = metrics.homeLayout.area;
        ledPanelParams.leftMargin = ledPanelRect.left;
        ledPanelParams.topMargin = ledPanelRect.top;
        ledPanelParams.width = ledPanelRect.width();
        ledPanelParams.height = ledPanelRect.height();
    }
}
