// Stand-in for the rating-dialog library's click listener.
package com.suddenh4x.ratingdialog.buttons;

public interface RateDialogClickListener {
    void onClick();
}
