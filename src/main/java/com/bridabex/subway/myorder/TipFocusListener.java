/*
 * Edits the order's tip through a text field. On focus the field shows the raw number. On losing
 * focus the tip is parsed, clamped and rounded, saved and recalculated, and then the totals are
 * refreshed.
 */
package com.bridabex.subway.myorder;

import android.view.View;

import com.bridabex.subway.dao.OrderEntityDao;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.utility.OrderHelper;

import java.math.BigDecimal;

final class TipFocusListener implements View.OnFocusChangeListener {
    final OrderViewActivity orderView;

    TipFocusListener(final OrderViewActivity _orderview) {
        orderView = _orderview;
    }

    @Override
    public final void onFocusChange(final View v, final boolean hasFocus) {
        if (hasFocus) {
            final OrderEntity order = SessionManager.getCurrentOrder();

            // A zero tip shows an empty field instead of 0.0.
            if (order.tipTotal > 0) {
                orderView.tipEditText.setText(String.valueOf(order.tipTotal));
            } else {
                orderView.tipEditText.setText("");
            }
        } else {
            final String tipText = orderView.tipEditText.getText().toString();
            // Dollar signs left by the formatted display are stripped before parsing.
            if (tipText.toString().contains("$")) {
                orderView.tipEditText.setText(tipText.replace("$", ""));
            }
            Double tipvalue = null;
            // Unparsable text leaves tipvalue null, and a null tipvalue becomes a zero tip below.
            try {
                tipvalue = Double.parseDouble(orderView.tipEditText.getText().toString());
            } catch (final NumberFormatException e) {
            }

            final OrderEntity order = SessionManager.getCurrentOrder();
            // Negative or missing values become 0. The result is rounded half up to cents, so
            // 3.455 becomes 3.46 and -2 becomes 0.
            order.tipTotal = tipvalue != null && tipvalue > 0 ? tipvalue : 0;
            final BigDecimal d = BigDecimal.valueOf(order.tipTotal);
            order.tipTotal = d.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            final OrderEntityDao orders = new OrderEntityDao();
            // The rounded tip is stored before recalculateOrder runs.
            orders.update(order);
            OrderHelper.recalculateOrder(order);

            if (order.tipTotal > 0) {
                // Leaving the field shows the tip in price format, which is why focusing shows the
                // raw number and parsing strips "$".
                orderView.tipEditText.setText(SessionManager.formatPrice(order.tipTotal));
            } else {
                orderView.tipEditText.setText("");
            }

            orderView.updateTotals();
            orderView.updateTotalPriceLabel();

        }

    }
}
