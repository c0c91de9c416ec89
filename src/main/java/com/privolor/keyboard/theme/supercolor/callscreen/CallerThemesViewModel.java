package com.privolor.keyboard.theme.supercolor.callscreen;

import androidx.lifecycle.ViewModel;

/**
 * The call-screens carousel's view model. The carousel loads its list and ads itself, so this
 * model holds nothing yet; it is scoped to the carousel activity.
 */
public class CallerThemesViewModel extends ViewModel {
}
