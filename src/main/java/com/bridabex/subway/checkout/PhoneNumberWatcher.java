/*
 * Reformats a phone field after every edit: it strips characters, cuts the text to ten characters,
 * formats it as a North American number, and writes the result back only when it differs from what
 * the field holds.
 */
package com.bridabex.subway.checkout;

import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

final class PhoneNumberWatcher
  implements TextWatcher
{
  final CustomerInfoActivity activity;
  private EditText editText;

  PhoneNumberWatcher(CustomerInfoActivity activity, EditText editText, byte ignored)
  {
    this(activity, editText);
  }

  PhoneNumberWatcher(CustomerInfoActivity activity, EditText editText)
  {
    this.activity = activity;
    this.editText = editText;
  }

  public final void afterTextChanged(Editable editable)
  {
	  String text = editable.toString();
	  // Keeps letters, digits, underscores, whitespace and dots, and drops dashes, parentheses and
	  // plus signs, so formatting from an earlier pass is undone before the text is formatted
	  // again.
	  String cleaned = text.replaceAll("[^\\w\\s\\.]", "");
	  if (cleaned.length() > 10)
		  cleaned = cleaned.substring(0, 10);
	  
	  Editable formatted = new Editable.Factory().newEditable(cleaned);
	  PhoneNumberUtils.formatNanpNumber(formatted);
	  // setText fires this watcher again; this comparison ends that loop once cleaning and
	  // formatting give back the field's own text, and the caret is then moved to the end.
	  if (!formatted.toString().equals(editable.toString()))
	  {
	      this.editText.setText(formatted);
		  int length = formatted.length();
	      this.editText.setSelection(length);
      }
  }

  public final void beforeTextChanged(CharSequence s, int start, int count, int after)
  {
  }

  public final void onTextChanged(CharSequence s, int start, int before, int count)
  {
  }
}
