/*
 * Binds WithdrawalActivity's five view fields from its layout and sends clicks on the unbind icon
 * and the next row to the activity's onClick. The bind prompt text, logo and card number get no
 * listener here. unbind clears all five fields.
 */
package com.quavedor.haoxueyike_teacher.account;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxueyike_teacher.R;

public class WithdrawalActivity$$ViewBinder<T extends WithdrawalActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if the layout has no such id; the quoted text names the field in
    // that error, and castView's text is used when the view has the wrong type.
    view = finder.findRequiredView(source, R.id.bind_bank_card, "field 'bindBankCard'");
    target.bindBankCard = finder.castView(view, R.id.bind_bank_card, "field 'bindBankCard'");
    view = finder.findRequiredView(source, R.id.unbind_bank_card, "field 'unbindBankCard' and method 'onClick'");
    target.unbindBankCard = finder.castView(view, R.id.unbind_bank_card, "field 'unbindBankCard'");
    // The debouncing listener drops repeat clicks until the main thread re-enables it, so one tap
    // sends one unbind request.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.bank_logo, "field 'bankLogo'");
    target.bankLogo = finder.castView(view, R.id.bank_logo, "field 'bankLogo'");
    // next is both stored and listened to, so the activity can show or hide the row and react to
    // taps on it.
    view = finder.findRequiredView(source, R.id.next, "field 'next' and method 'onClick'");
    target.next = finder.castView(view, R.id.next, "field 'next'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.bank_card_number, "field 'bankCardNumber'");
    target.bankCardNumber = finder.castView(view, R.id.bank_card_number, "field 'bankCardNumber'");
  }

  @Override
  public void unbind(T target) {
    // Only fields are cleared; listeners stay attached to the views.
    target.bindBankCard = null;
    target.unbindBankCard = null;
    target.bankLogo = null;
    target.next = null;
    target.bankCardNumber = null;
  }
}
