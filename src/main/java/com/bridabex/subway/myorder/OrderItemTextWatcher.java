/*
 * After each change, copies an edit field's text into either the name or the instructions of the
 * order item stored as that field's tag.
 */
package com.bridabex.subway.myorder;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.bridabex.subway.entities.OrderItemEntity;

final class OrderItemTextWatcher implements TextWatcher {
    final AddToFavoritesActivity activity;
    private EditText editText;

    /**
     * Picks the target field: true writes name and false writes instructions. The constructor
     * always overwrites this initial value.
     */
    private boolean isName = true;

    OrderItemTextWatcher(final AddToFavoritesActivity _activity, final EditText _textField, final boolean _isName) {
        activity = _activity;
        editText = _textField;
        isName = _isName;
    }

    @Override
    public void afterTextChanged(final Editable s) {
        // The item is read from the tag on every change, so retagging the field sends later edits
        // to a different item. The tag must hold an OrderItemEntity.
        final OrderItemEntity item = (OrderItemEntity) editText.getTag();
        if (isName) {
            item.name = s.toString();
        } else {
            item.instructions = s.toString();
        }

    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

    }

}
