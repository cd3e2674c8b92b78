/*
 * Wraps the server's answer to a promo code activation as one of six outcomes, each tied to a
 * title and a message string resource. The outcome is chosen from the server's error name by
 * fromServer, and the texts are resolved through a Context only when shown. The outcome travels
 * between components as a Parcelable that stores just the constant's ordinal, so the writing side
 * and the reading side must share the same constant order.
 */
package ru.zallalin.androidmobile.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.StringRes;

import ru.zallalin.androidmobile.R;

/**
 * Ответ сервера на активацию промокода
 */
public class CouponActivateResponse implements Parcelable {

    /**
     * Title and message are resource ids, so the actual text follows the Context's current locale
     * each time getTitle or getMessage is called.
     */
    public enum Response {
        SUCCESS(R.string.coupon_success_title, R.string.coupon_success),
        ALREADY_USED(R.string.error_coupon_title, R.string.error_coupon_already_used),
        WRONG_OR_NOT_FOUND(R.string.error_coupon_title, R.string.error_coupon_wrong_or_notfound),
        PROMO_NOT_ACTIVE(R.string.error_coupon_title, R.string.error_coupon_promo_not_active),
        NEED_CALL_TO_SUPPORT(R.string.error_coupon_title_not_exist, R.string.error_coupon_need_call_to_support),
        UNKNOWN(R.string.error_coupon, R.string.error_unknown);

        @StringRes
        private final int title;
        @StringRes
        private final int message;

        Response(@StringRes int title, @StringRes int message) {
            this.title = title;
            this.message = message;
        }

        /**
         * Ответ по имени ошибки сервера (как их различает DiPromocodeError)
         */
        public static Response fromServer(String error) {
            // Matching is exact and case-sensitive, and any unmapped or null name falls back to
            // UNKNOWN. For example, "PromotionNotFound" gives WRONG_OR_NOT_FOUND, while
            // "promotionnotfound" gives UNKNOWN.
            if (error == null)
                return UNKNOWN;
            switch (error) {
                case "CouponAlreadyUsed":
                    return ALREADY_USED;
                case "CouponError":
                case "WrongPromotion":
                case "PromotionDoesNotExist":
                case "CouponDoesNotExist":
                case "PromotionNotFound":
                    return WRONG_OR_NOT_FOUND;
                case "PromotionNotActive":
                    return PROMO_NOT_ACTIVE;
                case "EmailAlreadyRegistred":
                case "FAIL_NEW":
                    return NEED_CALL_TO_SUPPORT;
                default:
                    return UNKNOWN;
            }
        }

        public String getTitle(Context context) {
            return context.getString(title);
        }

        public String getMessage(Context context) {
            return context.getString(message);
        }
    }

    private final Response response;

    public CouponActivateResponse(Response response) {
        this.response = response;
    }

    protected CouponActivateResponse(Parcel in) {
        // Reverses writeToParcel. The stored int indexes values() by declaration order, so
        // inserting or reordering constants changes which outcome a given index restores.
        response = Response.values()[in.readInt()];
    }

    public Response getResponse() {
        return response;
    }

    public static final Creator<CouponActivateResponse> CREATOR = new Creator<CouponActivateResponse>() {
        @Override
        public CouponActivateResponse createFromParcel(Parcel in) {
            return new CouponActivateResponse(in);
        }

        @Override
        public CouponActivateResponse[] newArray(int size) {
            return new CouponActivateResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written, and it must be non-null here because ordinal() is called on
        // it.
        dest.writeInt(response.ordinal());
    }
}
