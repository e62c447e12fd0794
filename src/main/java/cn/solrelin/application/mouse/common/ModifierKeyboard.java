package cn.solrelin.application.mouse.common;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;

import java.util.List;

/**
 * Keyboard that tracks its shift, ctrl and alt keys and applies a packed modifier byte to them.
 */
public final class ModifierKeyboard extends Keyboard {
  /**
   * These fields must stay without initializers. The super constructor fills them through
   * createKeyFromXml, and an initializer would reset them afterwards.
   */
  private boolean          altState;
  private Key              altKey;
  private boolean          ctrlState;
  private Key              ctrlKey;
  private boolean          shiftState;
  private Key              shiftKey;

  private int              layoutId;
  private CharSequence[]   lowerLabels;
  private CharSequence[]   upperLabels;

  public ModifierKeyboard(final Context context, final int xmlLayoutResId) {
    super(context, xmlLayoutResId);

    this.layoutId = xmlLayoutResId;
  }

  /**
   * Matches only each key's first code and returns the first match, or null if none matches.
   */
  public Key findKeyByCode(final int keyCode) {
    Key targetKey;

    targetKey = null;

    for (Key cachedKey : this.getKeys()) {
      if (cachedKey.codes[0] == keyCode) {
        targetKey = cachedKey;
        break;
      }
    }

    return targetKey;
  }

  /**
   * Stores the current key labels and the labels of the given keys, matched by position, so that
   * shift can switch between them.
   * 
   * @param targetShiftKeyboard
   *          The shift equivalent keys.
   */
  public void setAlternateLabels(final List<Key> targetShiftKeyboard) {
    List<Key> targetKeys;
    int keyLength;

    targetKeys = this.getKeys();
    // Uses the shorter list, so extra keys on either side keep their current labels.
    keyLength = Math.min(targetKeys.size(), targetShiftKeyboard.size());
    this.lowerLabels = new CharSequence[keyLength];
    this.upperLabels = new CharSequence[keyLength];

    for (int i = 0; i < keyLength; i++) {
      this.lowerLabels[i] = targetKeys.get(i).label;
      this.upperLabels[i] = targetShiftKeyboard.get(i).label;
    }
  }

  /**
   * Returns whether the shift key is on, false if there is no shift key.
   */
  public boolean isShiftOn() {
    return this.shiftKey == null ? false
        : this.shiftKey.on;
  }

  /**
   * Returns a boolean indicating whether the keyboard has changed.
   * 
   * @param modifierState
   *          Bit 2 is shift, bit 1 is ctrl, bit 0 is alt.
   */
  public boolean applyModifiers(final byte modifierState) {
    boolean requestsShift;
    boolean requestsCtrl;
    boolean requestAlt;
    boolean keyboardUpdated;

    // For example, 5 (binary 101) requests shift and alt but not ctrl.
    requestsShift = ((modifierState >> 2) & 1) == 1;
    requestsCtrl = ((modifierState >> 1) & 1) == 1;
    requestAlt = ((modifierState >> 0) & 1) == 1;
    keyboardUpdated = false;

    // Shift also switches the key labels.
    if (this.shiftKey != null
        && requestsShift != this.shiftState) {
      List<Key> targetKeys;
      int keyLength;

      this.shiftState = requestsShift;
      targetKeys = this.getKeys();
      // Handle the simple case that is letters only.
      if (this.upperLabels == null) {
        int letterOffset;

        // 'a' - 'A' is 32, so unshifted code 'Q' gets the label "q". Keys outside A to Z keep
        // their labels.
        letterOffset = requestsShift ? 0
            : 'a' - 'A';

        for (Key cachedKey : targetKeys) {
          int cachedCode;

          cachedCode = cachedKey.codes[0];
          if (cachedCode >= 'A'
              && cachedCode <= 'Z') {
            cachedKey.label = String.valueOf((char) (cachedCode + letterOffset));
          }
        }
      } else {
        CharSequence[] alternateLabels;

        alternateLabels = requestsShift ? this.upperLabels
            : this.lowerLabels;
        keyLength = Math.min(targetKeys.size(), alternateLabels.length);

        for (int i = 0; i < keyLength; i++) {
          targetKeys.get(i).label = alternateLabels[i];
        }
      }

      if (this.shiftKey.on != requestsShift) {
        this.shiftKey.on = requestsShift;
      }

      keyboardUpdated = true;
    }

    // Ctrl is quite simple. Just toggle the on state.
    if (this.ctrlKey != null
        && requestsCtrl != this.ctrlState) {
      this.ctrlState = requestsCtrl;
      if (this.ctrlKey.on != requestsCtrl) {
        this.ctrlKey.on = requestsCtrl;
      }

      keyboardUpdated = true;
    }

    // Alt only toggles its on state, like ctrl.
    if (this.altKey != null
        && requestAlt != this.altState) {
      this.altState = requestAlt;
      if (this.altKey.on != requestAlt) {
        this.altKey.on = requestAlt;
      }

      keyboardUpdated = true;
    }

    return keyboardUpdated;
  }

  public boolean isCtrlOn() {
    return this.ctrlKey == null ? false
        : this.ctrlKey.on;
  }

  public boolean isAltOn() {
    return this.altKey == null ? false
        : this.altKey.on;
  }

  @Override
  protected Key createKeyFromXml(final Resources res,
      final Row parent,
      final int x,
      final int y,
      final XmlResourceParser parser) {
    Key targetKey;

    targetKey = super.createKeyFromXml(res, parent, x, y, parser);
    // Key codes 16, 17 and 18 mark the shift, ctrl and alt keys.
    switch (targetKey.codes[0]) {
    case 16:
      this.shiftKey = targetKey;
      // Starts from the layout's on flag, so applyModifiers reports only real changes.
      this.shiftState = targetKey.on;
      break;
    case 17:
      this.ctrlKey = targetKey;
      this.ctrlState = targetKey.on;
      break;
    case 18:
      this.altKey = targetKey;
      this.altState = targetKey.on;
      break;
    default:
      break;
    }

    return targetKey;
  }

  public int getLayoutId() {
    return this.layoutId;
  }
}
