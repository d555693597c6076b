// Stand-in for the rating-dialog library's rating threshold; the app asks for none.
package com.suddenh4x.ratingdialog.preferences;

public enum RatingThreshold {
    NONE
}
