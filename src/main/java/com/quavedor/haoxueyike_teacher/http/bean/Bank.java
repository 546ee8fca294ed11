/*
 * Bean for banks, bound cards with their balance, and withdrawal records. It is parcelled field by
 * field in one fixed order, which the Parcel constructor reads back.
 */
package com.quavedor.haoxueyike_teacher.http.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 银行：银行列表项、绑定的银行卡及余额、提现单.
 */
public class Bank implements Parcelable {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";

    public String id;
    public String bank_name;
    public String logo;
    public String bank_no; // 卡号
    public double balance; // 可提现余额
    public String time_prompt; // 到账时间提示
    public String withdrawal_amount; // 提现金额
    public long enter_amount_time; // 预计到账时间，秒

    public Bank() {
    }

    /**
     * 只显示卡号的后四位，如 "**** **** **** 7890"
     */
    public String getBank_no() {
        // Null, and numbers of four characters or fewer, are returned unmasked.
        if (bank_no == null || bank_no.length() <= 4) {
            return bank_no;
        }
        // The mask is always three groups of stars whatever the card length, so a 19-digit number
        // shows the same prefix as a 16-digit one.
        return "**** **** **** " + bank_no.substring(bank_no.length() - 4);
    }

    public String getEnterAmountTime() {
        // The value is in seconds and is scaled to milliseconds for Date; e.g. 1450000000 becomes
        // 1450000000000. The product is a long, and formatting uses the device's time zone.
        return new SimpleDateFormat(DATE_FORMAT).format(new Date(enter_amount_time * 1000));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.bank_name);
        dest.writeString(this.logo);
        dest.writeString(this.bank_no);
        dest.writeDouble(this.balance);
        dest.writeString(this.time_prompt);
        dest.writeString(this.withdrawal_amount);
        // The order here must match the constructor below; changing one without the other mixes up
        // the fields on read.
        dest.writeLong(this.enter_amount_time);
    }

    protected Bank(Parcel in) {
        this.id = in.readString();
        this.bank_name = in.readString();
        this.logo = in.readString();
        this.bank_no = in.readString();
        this.balance = in.readDouble();
        this.time_prompt = in.readString();
        this.withdrawal_amount = in.readString();
        this.enter_amount_time = in.readLong();
    }

    public static final Creator<Bank> CREATOR = new Creator<Bank>() {
        public Bank createFromParcel(Parcel source) {
            return new Bank(source);
        }

        public Bank[] newArray(int size) {
            return new Bank[size];
        }
    };
}
