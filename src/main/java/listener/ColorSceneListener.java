package listener;

/**
 * Callbacks from dialogs and ads to the screen that shows them. A screen overrides those it needs.
 */
public interface ColorSceneListener {

    /** A figure was chosen and is to be loaded. */
    default void loadSelectedImage() {
    }

    /** The user watched a rewarded video to the end. */
    default void onRewardEarned() {
    }

    /** The dialog shown over the screen was closed. */
    default void onClose() {
    }
}
