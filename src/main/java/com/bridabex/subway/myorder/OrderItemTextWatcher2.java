/*
 * Keeps an OrderItemEntity in step with an EditText: on each edit it copies the field's full text
 * into the entity held as that EditText's tag, into name when built as a name field and into
 * instructions otherwise. The tag must be set to an OrderItemEntity before any text changes, or
 * the cast or field write throws.
 */
package com.bridabex.subway.myorder;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.bridabex.subway.entities.OrderItemEntity;

final class OrderItemTextWatcher2 implements TextWatcher {
    final OrderViewActivity activity;
    private boolean isNameField = true;
    private EditText editText;

    // Package-visible entry point to the private constructor.
    OrderItemTextWatcher2(
        OrderViewActivity MyOrderViewActivity,
        EditText editText,
        boolean isNameField,
        byte marker)
    {
        // The marker byte is not read; this builds the same watcher as the three-argument form.
        this(MyOrderViewActivity, editText, isNameField);
    }

    OrderItemTextWatcher2(
        OrderViewActivity MyOrderViewActivity,
        EditText editText,
        boolean isNameField)
    {
        this.activity = MyOrderViewActivity;
        this.editText = editText;
        this.isNameField = isNameField;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // Code to capture changes to name or instructions.
        OrderItemEntity orderItem = (OrderItemEntity)editText.getTag();
        // The whole text replaces the field each time, so the entity always holds the latest text.
        if (isNameField) { 
            orderItem.name = editable.toString();
        } else { 
            orderItem.instructions = editable.toString();
        }
    }
    
    @Override
    public final void beforeTextChanged(
        CharSequence charSequence,
        int start,
        int count,
        int after)
    {}
    
    @Override
    public final void onTextChanged(
        CharSequence charSequence,
        int start,
        int before,
        int count)
    {}
}
