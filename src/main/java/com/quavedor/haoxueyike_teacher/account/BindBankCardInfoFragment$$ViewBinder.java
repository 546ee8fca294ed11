/*
 * Binds BindBankCardInfoFragment's four view fields from its layout and sends clicks on the bank
 * chooser and the next button to the fragment's single onClick. unbind clears the fields again.
 */
package com.quavedor.haoxueyike_teacher.account;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.quavedor.haoxueyike_teacher.R;

public class BindBankCardInfoFragment$$ViewBinder<T extends BindBankCardInfoFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if the layout has no view with this id; the quoted text names the
    // field in that error, and castView's text is used when the view has the wrong type.
    view = finder.findRequiredView(source, R.id.bank_card_number, "field 'bankCardNumber'");
    target.bankCardNumber = finder.castView(view, R.id.bank_card_number, "field 'bankCardNumber'");
    view = finder.findRequiredView(source, R.id.truth_name, "field 'truthName'");
    target.truthName = finder.castView(view, R.id.truth_name, "field 'truthName'");
    view = finder.findRequiredView(source, R.id.ID_number, "field 'IDNumber'");
    target.IDNumber = finder.castView(view, R.id.ID_number, "field 'IDNumber'");
    view = finder.findRequiredView(source, R.id.choose_bank, "field 'chooseBank' and method 'onClick'");
    target.chooseBank = finder.castView(view, R.id.choose_bank, "field 'chooseBank'");
    // The debouncing listener ignores further clicks until the main thread re-enables it, so a
    // fast double tap reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The next button is only given a listener and is not stored, so unbind has nothing to clear
    // for it.
    view = finder.findRequiredView(source, R.id.next, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind(T target) {
    // Only the fields are nulled; the click listeners stay on the views.
    target.bankCardNumber = null;
    target.truthName = null;
    target.IDNumber = null;
    target.chooseBank = null;
  }
}
