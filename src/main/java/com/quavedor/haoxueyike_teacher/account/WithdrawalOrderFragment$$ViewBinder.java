/*
 * Looks up each of the four views of the withdrawal result layout by id, casts them into the
 * fragment's fields, and wires the finish view's click to the fragment's onClick. unbind clears
 * the same four fields.
 */
package com.quavedor.haoxueyike_teacher.account;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.quavedor.haoxueyike_teacher.R;

public class WithdrawalOrderFragment$$ViewBinder<T extends WithdrawalOrderFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails with the quoted description if the id is missing from the layout,
        // so the layout must contain all four views.
        view = finder.findRequiredView(source, R.id.bank_card_number, "field 'bankCardNumber'");
        target.bankCardNumber = finder.castView(view, R.id.bank_card_number, "field 'bankCardNumber'");
        view = finder.findRequiredView(source, R.id.amount, "field 'amount'");
        target.amount = finder.castView(view, R.id.amount, "field 'amount'");
        view = finder.findRequiredView(source, R.id.finish, "field 'finish' and method 'onClick'");
        target.finish = finder.castView(view, R.id.finish, "field 'finish'");
        // Clicks go through ButterKnife's debouncing listener, which drops rapid repeat taps
        // before forwarding one to target.onClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClick(view);
            }
        });
        view = finder.findRequiredView(source, R.id.duedate, "field 'duedate'");
        target.duedate = finder.castView(view, R.id.duedate, "field 'duedate'");
    }

    @Override
    public void unbind(T target) {
        // The fragment calls this from onDestroyView, so it no longer holds views from a destroyed
        // tree.
        target.bankCardNumber = null;
        target.amount = null;
        target.finish = null;
        target.duedate = null;
    }
}
