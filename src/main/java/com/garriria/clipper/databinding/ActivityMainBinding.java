/*
 * Binds the views of the activity_main layout to typed, final fields, so callers can reach them
 * without repeated findViewById calls. The inflate methods build the view tree from the layout
 * resource and hand its root to bind. bind looks up every required ID beneath that root in a fixed
 * order and stops at the first one that is absent. It calls the private constructor only after
 * every lookup succeeds, so each instance holds a non-null reference in every field. A missing ID
 * ends in a NullPointerException that names that ID, and a root that is not a ConstraintLayout
 * fails at the final cast.
 */
package com.garriria.clipper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garriria.clipper.R;
import com.garriria.clipper.ui.DetectionOverlayView;

/**
 * Implements ViewBinding, whose only method is getRoot. The class is final and its constructor is
 * private, so bind is the only way to get an instance and the only place where the fields'
 * non-null guarantee is set up. An instance only holds references into one view tree and does no
 * work after it is built.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The top of the bound tree, kept private and exposed only through getRoot. bind casts the view
   * it is given to ConstraintLayout before storing it here, so the layout's root element must be
   * of that type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Like every public field below, this one is final and is set once from a lookup that bind has
   * already checked against null, which is what makes the NonNull annotation hold. The fields
   * appear in the same order that bind looks them up, so the first absent ID in that order is the
   * one reported.
   */
  @NonNull
  public final Button aimBlockedAction;

  @NonNull
  public final TextView aimBlockedBody;

  @NonNull
  public final LinearLayout aimBlockedPanel;

  @NonNull
  public final TextView aimBlockedTitle;

  /**
   * Declared as plain View, so any widget class at this ID passes both the lookup and the type
   * assignment; only its presence is checked.
   */
  @NonNull
  public final View aimScrimTop;

  @NonNull
  public final LinearLayout aimStatusStack;

  @NonNull
  public final LinearLayout aimTopBand;

  @NonNull
  public final ImageView batteryIcon;

  @NonNull
  public final TextView batteryText;

  @NonNull
  public final Button bibCropModeSelectButton;

  @NonNull
  public final ImageButton closeSettingsButton;

  @NonNull
  public final ConstraintLayout debugBoard;

  @NonNull
  public final ImageButton debugBoardClose;

  @NonNull
  public final LinearLayout debugBoardContent;

  @NonNull
  public final TextView debugBoardTitle;

  @NonNull
  public final TextView detectionDiagnostics;

  /**
   * The only field typed with a class from this app rather than from the platform or AndroidX.
   * bind requires the view at its ID to be that class or a subclass.
   */
  @NonNull
  public final DetectionOverlayView detectionOverlay;

  @NonNull
  public final TextView doNotDisturbNotice;

  @NonNull
  public final TextView installIdText;

  @NonNull
  public final Button keepAwakeButton;

  @NonNull
  public final ImageView lineCameraIcon;

  @NonNull
  public final TextView lineCameraText;

  @NonNull
  public final ImageView lineMicIcon;

  /**
   * Only the mic and motion lines have a row container bound here. The camera and net lines expose
   * just their icon and text.
   */
  @NonNull
  public final LinearLayout lineMicRow;

  @NonNull
  public final TextView lineMicText;

  @NonNull
  public final ImageView lineMotionIcon;

  @NonNull
  public final LinearLayout lineMotionRow;

  @NonNull
  public final TextView lineMotionText;

  @NonNull
  public final ImageView lineNetIcon;

  @NonNull
  public final TextView lineNetText;

  @NonNull
  public final Button muteAudioButton;

  /**
   * A separate ImageButton with its own ID, distinct from the Button held in muteAudioButton.
   * Changing one of them through this binding leaves the other untouched.
   */
  @NonNull
  public final ImageButton muteAudioButtonAim;

  @NonNull
  public final TextView notRecordingBanner;

  @NonNull
  public final ImageButton openGuideButton;

  @NonNull
  public final ImageButton openSettingsButton;

  @NonNull
  public final Button peekButton;

  @NonNull
  public final ImageView peekImage;

  @NonNull
  public final FrameLayout peekOverlay;

  @NonNull
  public final TextView peekSanity;

  /**
   * The racer fields come as four pairs of a label and a SeekBar, plus the racerKnobGroup
   * container. Each is looked up on its own, so removing one seek bar from the layout breaks bind
   * even if its label stays.
   */
  @NonNull
  public final TextView racerDiffThresholdLabel;

  @NonNull
  public final SeekBar racerDiffThresholdSeek;

  @NonNull
  public final TextView racerGrowthLabel;

  @NonNull
  public final SeekBar racerGrowthSeek;

  @NonNull
  public final LinearLayout racerKnobGroup;

  @NonNull
  public final TextView racerMinSizeLabel;

  @NonNull
  public final SeekBar racerMinSizeSeek;

  @NonNull
  public final TextView racerTravelLabel;

  @NonNull
  public final SeekBar racerTravelSeek;

  @NonNull
  public final ImageButton recordButton;

  @NonNull
  public final ConstraintLayout recordStatusBoard;

  @NonNull
  public final Button resetSettingsButton;

  @NonNull
  public final Button resolutionSelectButton;

  @NonNull
  public final ConstraintLayout settingsPanel;

  @NonNull
  public final TextView settingsTitle;

  @NonNull
  public final ImageButton setupGuideBackButton;

  @NonNull
  public final ImageView setupGuideBadge;

  @NonNull
  public final TextView setupGuideBody;

  @NonNull
  public final FrameLayout setupGuideCard;

  @NonNull
  public final ConstraintLayout setupGuideContent;

  @NonNull
  public final LinearLayout setupGuideDots;

  @NonNull
  public final ImageView setupGuideImage;

  @NonNull
  public final ImageButton setupGuideNextButton;

  @NonNull
  public final FrameLayout setupGuidePanel;

  @NonNull
  public final Button setupGuideSkipButton;

  @NonNull
  public final TextView setupGuideTitle;

  @NonNull
  public final LinearLayout statusBarBottom;

  @NonNull
  public final TextView statusBarFlags;

  @NonNull
  public final TextView statusBarMain;

  @NonNull
  public final TextView statusBoardRec;

  @NonNull
  public final TextView statusBoardStats;

  @NonNull
  public final LinearLayout statusLines;

  @NonNull
  public final LinearLayout statusNoticeBar;

  @NonNull
  public final ImageButton stopButton;

  @NonNull
  public final ImageButton swapCameraButton;

  @NonNull
  public final LinearLayout utilityIcons;

  @NonNull
  public final LinearLayout utilityToggles;

  /**
   * A CameraX PreviewView. This binding only locates it; nothing here connects a camera to it or
   * configures it.
   */
  @NonNull
  public final PreviewView viewFinder;

  @NonNull
  public final Button zoomCycleButton;

  @NonNull
  public final SeekBar zoomSlider;

  @NonNull
  public final LinearLayout zoomSliderPanel;

  @NonNull
  public final TextView zoomSliderValue;

  /**
   * Takes the root plus one argument per public field, in field order, and only stores them. It
   * checks nothing itself, so the non-null guarantee rests on bind being the only caller in this
   * class.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull Button aimBlockedAction,
      @NonNull TextView aimBlockedBody, @NonNull LinearLayout aimBlockedPanel,
      @NonNull TextView aimBlockedTitle, @NonNull View aimScrimTop,
      @NonNull LinearLayout aimStatusStack, @NonNull LinearLayout aimTopBand,
      @NonNull ImageView batteryIcon, @NonNull TextView batteryText,
      @NonNull Button bibCropModeSelectButton, @NonNull ImageButton closeSettingsButton,
      @NonNull ConstraintLayout debugBoard, @NonNull ImageButton debugBoardClose,
      @NonNull LinearLayout debugBoardContent, @NonNull TextView debugBoardTitle,
      @NonNull TextView detectionDiagnostics, @NonNull DetectionOverlayView detectionOverlay,
      @NonNull TextView doNotDisturbNotice, @NonNull TextView installIdText,
      @NonNull Button keepAwakeButton, @NonNull ImageView lineCameraIcon,
      @NonNull TextView lineCameraText, @NonNull ImageView lineMicIcon,
      @NonNull LinearLayout lineMicRow, @NonNull TextView lineMicText,
      @NonNull ImageView lineMotionIcon, @NonNull LinearLayout lineMotionRow,
      @NonNull TextView lineMotionText, @NonNull ImageView lineNetIcon,
      @NonNull TextView lineNetText, @NonNull Button muteAudioButton,
      @NonNull ImageButton muteAudioButtonAim, @NonNull TextView notRecordingBanner,
      @NonNull ImageButton openGuideButton, @NonNull ImageButton openSettingsButton,
      @NonNull Button peekButton, @NonNull ImageView peekImage,
      @NonNull FrameLayout peekOverlay, @NonNull TextView peekSanity,
      @NonNull TextView racerDiffThresholdLabel, @NonNull SeekBar racerDiffThresholdSeek,
      @NonNull TextView racerGrowthLabel, @NonNull SeekBar racerGrowthSeek,
      @NonNull LinearLayout racerKnobGroup, @NonNull TextView racerMinSizeLabel,
      @NonNull SeekBar racerMinSizeSeek, @NonNull TextView racerTravelLabel,
      @NonNull SeekBar racerTravelSeek, @NonNull ImageButton recordButton,
      @NonNull ConstraintLayout recordStatusBoard, @NonNull Button resetSettingsButton,
      @NonNull Button resolutionSelectButton, @NonNull ConstraintLayout settingsPanel,
      @NonNull TextView settingsTitle, @NonNull ImageButton setupGuideBackButton,
      @NonNull ImageView setupGuideBadge, @NonNull TextView setupGuideBody,
      @NonNull FrameLayout setupGuideCard, @NonNull ConstraintLayout setupGuideContent,
      @NonNull LinearLayout setupGuideDots, @NonNull ImageView setupGuideImage,
      @NonNull ImageButton setupGuideNextButton, @NonNull FrameLayout setupGuidePanel,
      @NonNull Button setupGuideSkipButton, @NonNull TextView setupGuideTitle,
      @NonNull LinearLayout statusBarBottom, @NonNull TextView statusBarFlags,
      @NonNull TextView statusBarMain, @NonNull TextView statusBoardRec,
      @NonNull TextView statusBoardStats, @NonNull LinearLayout statusLines,
      @NonNull LinearLayout statusNoticeBar, @NonNull ImageButton stopButton,
      @NonNull ImageButton swapCameraButton, @NonNull LinearLayout utilityIcons,
      @NonNull LinearLayout utilityToggles, @NonNull PreviewView viewFinder,
      @NonNull Button zoomCycleButton, @NonNull SeekBar zoomSlider,
      @NonNull LinearLayout zoomSliderPanel, @NonNull TextView zoomSliderValue) {
    // Plain assignments in declaration order. Every field is final, so each is written exactly
    // once here and never replaced. A fresh inflation of the layout therefore needs a fresh
    // binding.
    this.rootView = rootView;
    this.aimBlockedAction = aimBlockedAction;
    this.aimBlockedBody = aimBlockedBody;
    this.aimBlockedPanel = aimBlockedPanel;
    this.aimBlockedTitle = aimBlockedTitle;
    this.aimScrimTop = aimScrimTop;
    this.aimStatusStack = aimStatusStack;
    this.aimTopBand = aimTopBand;
    this.batteryIcon = batteryIcon;
    this.batteryText = batteryText;
    this.bibCropModeSelectButton = bibCropModeSelectButton;
    this.closeSettingsButton = closeSettingsButton;
    this.debugBoard = debugBoard;
    this.debugBoardClose = debugBoardClose;
    this.debugBoardContent = debugBoardContent;
    this.debugBoardTitle = debugBoardTitle;
    this.detectionDiagnostics = detectionDiagnostics;
    this.detectionOverlay = detectionOverlay;
    this.doNotDisturbNotice = doNotDisturbNotice;
    this.installIdText = installIdText;
    this.keepAwakeButton = keepAwakeButton;
    this.lineCameraIcon = lineCameraIcon;
    this.lineCameraText = lineCameraText;
    this.lineMicIcon = lineMicIcon;
    this.lineMicRow = lineMicRow;
    this.lineMicText = lineMicText;
    this.lineMotionIcon = lineMotionIcon;
    this.lineMotionRow = lineMotionRow;
    this.lineMotionText = lineMotionText;
    this.lineNetIcon = lineNetIcon;
    this.lineNetText = lineNetText;
    this.muteAudioButton = muteAudioButton;
    this.muteAudioButtonAim = muteAudioButtonAim;
    this.notRecordingBanner = notRecordingBanner;
    this.openGuideButton = openGuideButton;
    this.openSettingsButton = openSettingsButton;
    this.peekButton = peekButton;
    this.peekImage = peekImage;
    this.peekOverlay = peekOverlay;
    this.peekSanity = peekSanity;
    this.racerDiffThresholdLabel = racerDiffThresholdLabel;
    this.racerDiffThresholdSeek = racerDiffThresholdSeek;
    this.racerGrowthLabel = racerGrowthLabel;
    this.racerGrowthSeek = racerGrowthSeek;
    this.racerKnobGroup = racerKnobGroup;
    this.racerMinSizeLabel = racerMinSizeLabel;
    this.racerMinSizeSeek = racerMinSizeSeek;
    this.racerTravelLabel = racerTravelLabel;
    this.racerTravelSeek = racerTravelSeek;
    this.recordButton = recordButton;
    this.recordStatusBoard = recordStatusBoard;
    this.resetSettingsButton = resetSettingsButton;
    this.resolutionSelectButton = resolutionSelectButton;
    this.settingsPanel = settingsPanel;
    this.settingsTitle = settingsTitle;
    this.setupGuideBackButton = setupGuideBackButton;
    this.setupGuideBadge = setupGuideBadge;
    this.setupGuideBody = setupGuideBody;
    this.setupGuideCard = setupGuideCard;
    this.setupGuideContent = setupGuideContent;
    this.setupGuideDots = setupGuideDots;
    this.setupGuideImage = setupGuideImage;
    this.setupGuideNextButton = setupGuideNextButton;
    this.setupGuidePanel = setupGuidePanel;
    this.setupGuideSkipButton = setupGuideSkipButton;
    this.setupGuideTitle = setupGuideTitle;
    this.statusBarBottom = statusBarBottom;
    this.statusBarFlags = statusBarFlags;
    this.statusBarMain = statusBarMain;
    this.statusBoardRec = statusBoardRec;
    this.statusBoardStats = statusBoardStats;
    this.statusLines = statusLines;
    this.statusNoticeBar = statusNoticeBar;
    this.stopButton = stopButton;
    this.swapCameraButton = swapCameraButton;
    this.utilityIcons = utilityIcons;
    this.utilityToggles = utilityToggles;
    this.viewFinder = viewFinder;
    this.zoomCycleButton = zoomCycleButton;
    this.zoomSlider = zoomSlider;
    this.zoomSliderPanel = zoomSliderPanel;
    this.zoomSliderValue = zoomSliderValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the stored ConstraintLayout. This narrows the View return type of
    // ViewBinding.getRoot, so callers get the layout type without a cast. It is the view a caller
    // would hand to a window or add to a container.
    return rootView;
  }

  /**
   * Inflates without a parent, so the returned root has no parent and no layout parameters from a
   * container; the caller decides where it goes.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent together with false. Because attachToParent is false, the null parent
    // is never dereferenced.
    return inflate(inflater, null, false);
  }

  /**
   * Lets a caller supply the parent, so the root's layout attributes become layout parameters for
   * that parent type. When attachToParent is true, parent must be non-null, because addView is
   * called on it.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false to the inflater, even when the caller wants to attach. With true, the
    // inflater would return the parent instead of the layout's root. Attaching by hand in the next
    // step keeps the value handed to bind the ConstraintLayout root in both cases.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // addView with no explicit parameters reuses the layout parameters the inflater produced
      // from parent, and appends the root as the parent's last child.
      parent.addView(root);
    }
    // bind runs after attaching. If a view is missing, the root has already been added to parent
    // by the time the exception is thrown.
    return bind(root);
  }

  /**
   * Accepts any view tree, not only one from inflate, and runs the lookups in the fixed field
   * order. Each lookup walks the tree below rootView again, so the work grows with both the number
   * of IDs and the size of the tree.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Holds the ID of the view being looked up, so a missing one can be named.
    int id;
    // Every local declared inside this block is scoped to it, so none of them is visible on the
    // error path; only id, declared outside, carries information out. A break leaves after the
    // first null, so later IDs are not looked up and each call reports at most one missing ID.
    missingId: {
      // Each step sets id before calling the lookup. Swapping these two lines would make a failure
      // report the previous ID, for example aimBlockedAction when aimBlockedBody is the missing
      // one.
      id = R.id.aimBlockedAction;
      // findChildViewById searches the descendants of rootView, not rootView itself, and returns
      // null when no view carries the ID. Its generic result is cast to the local's declared type
      // at this assignment. A view of another type at this ID therefore throws ClassCastException
      // here instead of breaking out.
      Button aimBlockedAction = ViewBindings.findChildViewById(rootView, id);
      if (aimBlockedAction == null) {
        break missingId;
      }

      id = R.id.aimBlockedBody;
      // If the layout uses the same ID twice, the lookup returns whichever match the tree walk
      // reaches first, and the other view stays unbound.
      TextView aimBlockedBody = ViewBindings.findChildViewById(rootView, id);
      if (aimBlockedBody == null) {
        break missingId;
      }

      id = R.id.aimBlockedPanel;
      LinearLayout aimBlockedPanel = ViewBindings.findChildViewById(rootView, id);
      if (aimBlockedPanel == null) {
        break missingId;
      }

      id = R.id.aimBlockedTitle;
      TextView aimBlockedTitle = ViewBindings.findChildViewById(rootView, id);
      if (aimBlockedTitle == null) {
        break missingId;
      }

      id = R.id.aimScrimTop;
      View aimScrimTop = ViewBindings.findChildViewById(rootView, id);
      if (aimScrimTop == null) {
        break missingId;
      }

      id = R.id.aimStatusStack;
      LinearLayout aimStatusStack = ViewBindings.findChildViewById(rootView, id);
      if (aimStatusStack == null) {
        break missingId;
      }

      id = R.id.aimTopBand;
      LinearLayout aimTopBand = ViewBindings.findChildViewById(rootView, id);
      if (aimTopBand == null) {
        break missingId;
      }

      id = R.id.batteryIcon;
      ImageView batteryIcon = ViewBindings.findChildViewById(rootView, id);
      if (batteryIcon == null) {
        break missingId;
      }

      id = R.id.batteryText;
      TextView batteryText = ViewBindings.findChildViewById(rootView, id);
      if (batteryText == null) {
        break missingId;
      }

      id = R.id.bibCropModeSelectButton;
      Button bibCropModeSelectButton = ViewBindings.findChildViewById(rootView, id);
      if (bibCropModeSelectButton == null) {
        break missingId;
      }

      id = R.id.closeSettingsButton;
      ImageButton closeSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (closeSettingsButton == null) {
        break missingId;
      }

      id = R.id.debugBoard;
      ConstraintLayout debugBoard = ViewBindings.findChildViewById(rootView, id);
      if (debugBoard == null) {
        break missingId;
      }

      id = R.id.debugBoardClose;
      ImageButton debugBoardClose = ViewBindings.findChildViewById(rootView, id);
      if (debugBoardClose == null) {
        break missingId;
      }

      id = R.id.debugBoardContent;
      LinearLayout debugBoardContent = ViewBindings.findChildViewById(rootView, id);
      if (debugBoardContent == null) {
        break missingId;
      }

      id = R.id.debugBoardTitle;
      TextView debugBoardTitle = ViewBindings.findChildViewById(rootView, id);
      if (debugBoardTitle == null) {
        break missingId;
      }

      id = R.id.detectionDiagnostics;
      TextView detectionDiagnostics = ViewBindings.findChildViewById(rootView, id);
      if (detectionDiagnostics == null) {
        break missingId;
      }

      id = R.id.detectionOverlay;
      // A view of any other class at this ID ends bind with a ClassCastException from this
      // assignment, not the missing-view message, because the null check below only detects
      // absence.
      DetectionOverlayView detectionOverlay = ViewBindings.findChildViewById(rootView, id);
      if (detectionOverlay == null) {
        break missingId;
      }

      id = R.id.doNotDisturbNotice;
      TextView doNotDisturbNotice = ViewBindings.findChildViewById(rootView, id);
      if (doNotDisturbNotice == null) {
        break missingId;
      }

      id = R.id.installIdText;
      TextView installIdText = ViewBindings.findChildViewById(rootView, id);
      if (installIdText == null) {
        break missingId;
      }

      id = R.id.keepAwakeButton;
      Button keepAwakeButton = ViewBindings.findChildViewById(rootView, id);
      if (keepAwakeButton == null) {
        break missingId;
      }

      id = R.id.lineCameraIcon;
      ImageView lineCameraIcon = ViewBindings.findChildViewById(rootView, id);
      if (lineCameraIcon == null) {
        break missingId;
      }

      id = R.id.lineCameraText;
      TextView lineCameraText = ViewBindings.findChildViewById(rootView, id);
      if (lineCameraText == null) {
        break missingId;
      }

      id = R.id.lineMicIcon;
      ImageView lineMicIcon = ViewBindings.findChildViewById(rootView, id);
      if (lineMicIcon == null) {
        break missingId;
      }

      id = R.id.lineMicRow;
      LinearLayout lineMicRow = ViewBindings.findChildViewById(rootView, id);
      if (lineMicRow == null) {
        break missingId;
      }

      id = R.id.lineMicText;
      TextView lineMicText = ViewBindings.findChildViewById(rootView, id);
      if (lineMicText == null) {
        break missingId;
      }

      id = R.id.lineMotionIcon;
      ImageView lineMotionIcon = ViewBindings.findChildViewById(rootView, id);
      if (lineMotionIcon == null) {
        break missingId;
      }

      id = R.id.lineMotionRow;
      LinearLayout lineMotionRow = ViewBindings.findChildViewById(rootView, id);
      if (lineMotionRow == null) {
        break missingId;
      }

      id = R.id.lineMotionText;
      TextView lineMotionText = ViewBindings.findChildViewById(rootView, id);
      if (lineMotionText == null) {
        break missingId;
      }

      id = R.id.lineNetIcon;
      ImageView lineNetIcon = ViewBindings.findChildViewById(rootView, id);
      if (lineNetIcon == null) {
        break missingId;
      }

      id = R.id.lineNetText;
      TextView lineNetText = ViewBindings.findChildViewById(rootView, id);
      if (lineNetText == null) {
        break missingId;
      }

      id = R.id.muteAudioButton;
      Button muteAudioButton = ViewBindings.findChildViewById(rootView, id);
      if (muteAudioButton == null) {
        break missingId;
      }

      id = R.id.muteAudioButtonAim;
      ImageButton muteAudioButtonAim = ViewBindings.findChildViewById(rootView, id);
      if (muteAudioButtonAim == null) {
        break missingId;
      }

      id = R.id.notRecordingBanner;
      TextView notRecordingBanner = ViewBindings.findChildViewById(rootView, id);
      if (notRecordingBanner == null) {
        break missingId;
      }

      id = R.id.openGuideButton;
      ImageButton openGuideButton = ViewBindings.findChildViewById(rootView, id);
      if (openGuideButton == null) {
        break missingId;
      }

      id = R.id.openSettingsButton;
      ImageButton openSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (openSettingsButton == null) {
        break missingId;
      }

      id = R.id.peekButton;
      Button peekButton = ViewBindings.findChildViewById(rootView, id);
      if (peekButton == null) {
        break missingId;
      }

      id = R.id.peekImage;
      ImageView peekImage = ViewBindings.findChildViewById(rootView, id);
      if (peekImage == null) {
        break missingId;
      }

      id = R.id.peekOverlay;
      FrameLayout peekOverlay = ViewBindings.findChildViewById(rootView, id);
      if (peekOverlay == null) {
        break missingId;
      }

      id = R.id.peekSanity;
      TextView peekSanity = ViewBindings.findChildViewById(rootView, id);
      if (peekSanity == null) {
        break missingId;
      }

      id = R.id.racerDiffThresholdLabel;
      TextView racerDiffThresholdLabel = ViewBindings.findChildViewById(rootView, id);
      if (racerDiffThresholdLabel == null) {
        break missingId;
      }

      id = R.id.racerDiffThresholdSeek;
      SeekBar racerDiffThresholdSeek = ViewBindings.findChildViewById(rootView, id);
      if (racerDiffThresholdSeek == null) {
        break missingId;
      }

      id = R.id.racerGrowthLabel;
      TextView racerGrowthLabel = ViewBindings.findChildViewById(rootView, id);
      if (racerGrowthLabel == null) {
        break missingId;
      }

      id = R.id.racerGrowthSeek;
      SeekBar racerGrowthSeek = ViewBindings.findChildViewById(rootView, id);
      if (racerGrowthSeek == null) {
        break missingId;
      }

      id = R.id.racerKnobGroup;
      LinearLayout racerKnobGroup = ViewBindings.findChildViewById(rootView, id);
      if (racerKnobGroup == null) {
        break missingId;
      }

      id = R.id.racerMinSizeLabel;
      TextView racerMinSizeLabel = ViewBindings.findChildViewById(rootView, id);
      if (racerMinSizeLabel == null) {
        break missingId;
      }

      id = R.id.racerMinSizeSeek;
      SeekBar racerMinSizeSeek = ViewBindings.findChildViewById(rootView, id);
      if (racerMinSizeSeek == null) {
        break missingId;
      }

      id = R.id.racerTravelLabel;
      TextView racerTravelLabel = ViewBindings.findChildViewById(rootView, id);
      if (racerTravelLabel == null) {
        break missingId;
      }

      id = R.id.racerTravelSeek;
      SeekBar racerTravelSeek = ViewBindings.findChildViewById(rootView, id);
      if (racerTravelSeek == null) {
        break missingId;
      }

      id = R.id.recordButton;
      ImageButton recordButton = ViewBindings.findChildViewById(rootView, id);
      if (recordButton == null) {
        break missingId;
      }

      id = R.id.recordStatusBoard;
      ConstraintLayout recordStatusBoard = ViewBindings.findChildViewById(rootView, id);
      if (recordStatusBoard == null) {
        break missingId;
      }

      id = R.id.resetSettingsButton;
      Button resetSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (resetSettingsButton == null) {
        break missingId;
      }

      id = R.id.resolutionSelectButton;
      Button resolutionSelectButton = ViewBindings.findChildViewById(rootView, id);
      if (resolutionSelectButton == null) {
        break missingId;
      }

      id = R.id.settingsPanel;
      ConstraintLayout settingsPanel = ViewBindings.findChildViewById(rootView, id);
      if (settingsPanel == null) {
        break missingId;
      }

      id = R.id.settingsTitle;
      TextView settingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsTitle == null) {
        break missingId;
      }

      id = R.id.setupGuideBackButton;
      ImageButton setupGuideBackButton = ViewBindings.findChildViewById(rootView, id);
      if (setupGuideBackButton == null) {
        break missingId;
      }

      id = R.id.setupGuideBadge;
      ImageView setupGuideBadge = ViewBindings.findChildViewById(rootView, id);
      if (setupGuideBadge == null) {
        break missingId;
      }

      id = R.id.setupGuideBody;
      TextView setupGuideBody = ViewBindings.findChildViewById(rootView, id);
      if (setupGuideBody == null) {
        break missingId;
      }

      id = R.id.setupGuideCard;
      FrameLayout setupGuideCard = ViewBindings.findChildViewById(rootView, id);
      if (setupGuideCard == null) {
        break missingId;
      }

      id = R.id.setupGuideContent;
      ConstraintLayout setupGuideContent = ViewBindings.findChildViewById(rootView, id);
      if (setupGuideContent == null) {
        break missingId;
      }

      id = R.id.setupGuideDots;
      LinearLayout setupGuideDots = ViewBindings.findChildViewById(rootView, id);
      if (setupGuideDots == null) {
        break missingId;
      }

      id = R.id.setupGuideImage;
      ImageView setupGuideImage = ViewBindings.findChildViewById(rootView, id);
      if (setupGuideImage == null) {
        break missingId;
      }

      id = R.id.setupGuideNextButton;
      ImageButton setupGuideNextButton = ViewBindings.findChildViewById(rootView, id);
      if (setupGuideNextButton == null) {
        break missingId;
      }

      id = R.id.setupGuidePanel;
      FrameLayout setupGuidePanel = ViewBindings.findChildViewById(rootView, id);
      if (setupGuidePanel == null) {
        break missingId;
      }

      id = R.id.setupGuideSkipButton;
      Button setupGuideSkipButton = ViewBindings.findChildViewById(rootView, id);
      if (setupGuideSkipButton == null) {
        break missingId;
      }

      id = R.id.setupGuideTitle;
      TextView setupGuideTitle = ViewBindings.findChildViewById(rootView, id);
      if (setupGuideTitle == null) {
        break missingId;
      }

      id = R.id.statusBarBottom;
      LinearLayout statusBarBottom = ViewBindings.findChildViewById(rootView, id);
      if (statusBarBottom == null) {
        break missingId;
      }

      id = R.id.statusBarFlags;
      TextView statusBarFlags = ViewBindings.findChildViewById(rootView, id);
      if (statusBarFlags == null) {
        break missingId;
      }

      id = R.id.statusBarMain;
      TextView statusBarMain = ViewBindings.findChildViewById(rootView, id);
      if (statusBarMain == null) {
        break missingId;
      }

      id = R.id.statusBoardRec;
      TextView statusBoardRec = ViewBindings.findChildViewById(rootView, id);
      if (statusBoardRec == null) {
        break missingId;
      }

      id = R.id.statusBoardStats;
      TextView statusBoardStats = ViewBindings.findChildViewById(rootView, id);
      if (statusBoardStats == null) {
        break missingId;
      }

      id = R.id.statusLines;
      LinearLayout statusLines = ViewBindings.findChildViewById(rootView, id);
      if (statusLines == null) {
        break missingId;
      }

      id = R.id.statusNoticeBar;
      LinearLayout statusNoticeBar = ViewBindings.findChildViewById(rootView, id);
      if (statusNoticeBar == null) {
        break missingId;
      }

      id = R.id.stopButton;
      ImageButton stopButton = ViewBindings.findChildViewById(rootView, id);
      if (stopButton == null) {
        break missingId;
      }

      id = R.id.swapCameraButton;
      ImageButton swapCameraButton = ViewBindings.findChildViewById(rootView, id);
      if (swapCameraButton == null) {
        break missingId;
      }

      id = R.id.utilityIcons;
      LinearLayout utilityIcons = ViewBindings.findChildViewById(rootView, id);
      if (utilityIcons == null) {
        break missingId;
      }

      id = R.id.utilityToggles;
      LinearLayout utilityToggles = ViewBindings.findChildViewById(rootView, id);
      if (utilityToggles == null) {
        break missingId;
      }

      id = R.id.viewFinder;
      // A layout without this PreviewView fails here, before any binding exists, so no caller can
      // receive a binding that lacks the preview view.
      PreviewView viewFinder = ViewBindings.findChildViewById(rootView, id);
      if (viewFinder == null) {
        break missingId;
      }

      id = R.id.zoomCycleButton;
      Button zoomCycleButton = ViewBindings.findChildViewById(rootView, id);
      if (zoomCycleButton == null) {
        break missingId;
      }

      id = R.id.zoomSlider;
      SeekBar zoomSlider = ViewBindings.findChildViewById(rootView, id);
      if (zoomSlider == null) {
        break missingId;
      }

      id = R.id.zoomSliderPanel;
      LinearLayout zoomSliderPanel = ViewBindings.findChildViewById(rootView, id);
      if (zoomSliderPanel == null) {
        break missingId;
      }

      id = R.id.zoomSliderValue;
      TextView zoomSliderValue = ViewBindings.findChildViewById(rootView, id);
      if (zoomSliderValue == null) {
        break missingId;
      }

      // Reached only after every lookup found a view. The cast on rootView happens last, so a root
      // of the wrong type surfaces only after every child ID has been confirmed, and as a
      // ClassCastException rather than the missing-view message.
      return new ActivityMainBinding((ConstraintLayout) rootView, aimBlockedAction, aimBlockedBody,
          aimBlockedPanel, aimBlockedTitle, aimScrimTop, aimStatusStack, aimTopBand, batteryIcon,
          batteryText, bibCropModeSelectButton, closeSettingsButton, debugBoard, debugBoardClose,
          debugBoardContent, debugBoardTitle, detectionDiagnostics, detectionOverlay,
          doNotDisturbNotice, installIdText, keepAwakeButton, lineCameraIcon, lineCameraText,
          lineMicIcon, lineMicRow, lineMicText, lineMotionIcon, lineMotionRow, lineMotionText,
          lineNetIcon, lineNetText, muteAudioButton, muteAudioButtonAim, notRecordingBanner,
          openGuideButton, openSettingsButton, peekButton, peekImage, peekOverlay, peekSanity,
          racerDiffThresholdLabel, racerDiffThresholdSeek, racerGrowthLabel, racerGrowthSeek,
          racerKnobGroup, racerMinSizeLabel, racerMinSizeSeek, racerTravelLabel, racerTravelSeek,
          recordButton, recordStatusBoard, resetSettingsButton, resolutionSelectButton,
          settingsPanel, settingsTitle, setupGuideBackButton, setupGuideBadge, setupGuideBody,
          setupGuideCard, setupGuideContent, setupGuideDots, setupGuideImage, setupGuideNextButton,
          setupGuidePanel, setupGuideSkipButton, setupGuideTitle, statusBarBottom, statusBarFlags,
          statusBarMain, statusBoardRec, statusBoardStats, statusLines, statusNoticeBar, stopButton,
          swapCameraButton, utilityIcons, utilityToggles, viewFinder, zoomCycleButton, zoomSlider,
          zoomSliderPanel, zoomSliderValue);
    }
    // This line is reached only through a break out of the missingId block. At that point id still
    // holds the ID whose lookup returned null, because each step sets id before its lookup. For
    // example, if aimBlockedAction is found but aimBlockedBody is not, id is R.id.aimBlockedBody.
    // The message then names it in the package:type/entry form, as in
    // "com.garriria.clipper:id/aimBlockedBody".
    String missingId = rootView.getResources().getResourceName(id);
    // The exception type is NullPointerException, so a caller cannot tell a missing view from
    // other null dereferences by type alone; the message text, with the ID's resource name
    // appended, is what tells them apart.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
