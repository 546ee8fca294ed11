/*
 * Binds InputAmountFragment's four view fields from its layout and sends clicks on the next button
 * to the fragment's onClick. unbind nulls the fields again.
 */
package com.quavedor.haoxueyike_teacher.account;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.quavedor.haoxueyike_teacher.R;

public class InputAmountFragment$$ViewBinder<T extends InputAmountFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup throws if the layout lacks the id; the quoted text names the field in that
    // error.
    view = finder.findRequiredView(source, R.id.bank_info, "field 'bankInfo'");
    target.bankInfo = finder.castView(view, R.id.bank_info, "field 'bankInfo'");
    view = finder.findRequiredView(source, R.id.amount_number, "field 'amountNumber'");
    target.amountNumber = finder.castView(view, R.id.amount_number, "field 'amountNumber'");
    view = finder.findRequiredView(source, R.id.next, "field 'next' and method 'onClick'");
    target.next = finder.castView(view, R.id.next, "field 'next'");
    // Debounced, so a double tap on next triggers one onClick and one order request.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // withdrawalLife is bound for display only and gets no listener.
    view = finder.findRequiredView(source, R.id.withdrawal_life, "field 'withdrawalLife'");
    target.withdrawalLife = finder.castView(view, R.id.withdrawal_life, "field 'withdrawalLife'");
  }

  @Override
  public void unbind(T target) {
    // Nulling bankInfo is what makes the fragment's pending card-info callback skip its work.
    target.bankInfo = null;
    target.amountNumber = null;
    target.next = null;
    target.withdrawalLife = null;
  }
}
