package ru.pelraro.data.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A money transfer attached to a mail: the server's transaction id, the account that sent it and
 * where the app is with it.
 */
@DatabaseTable(tableName = "attach_money")
public class AttachMoney implements Serializable, Parcelable {
    private static final long serialVersionUID = 1L;

    /**
     * The payment service hands a paid transfer back as a parcel.
     */
    public static final Creator<AttachMoney> CREATOR = new Creator<AttachMoney>() {
        @Override
        public AttachMoney createFromParcel(Parcel in) {
            return new AttachMoney(in.readString(), in.readString(), State.valueOf(in.readString()));
        }

        @Override
        public AttachMoney[] newArray(int size) {
            return new AttachMoney[size];
        }
    };

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = "transaction_id")
    private String transactionId;
    @DatabaseField
    private String account;
    @DatabaseField
    private State state;

    AttachMoney() {
    }

    public AttachMoney(String transactionId, String account, State state) {
        this.transactionId = transactionId;
        this.account = account;
        this.state = state;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getAccount() {
        return account;
    }

    public State getState() {
        return state;
    }

    /**
     * ATTACHED: goes with its mail; TO_CANCEL: the transfer is to be called off on the server;
     * CANCELED: it was.
     */
    public enum State {
        ATTACHED,
        TO_CANCEL,
        CANCELED
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(transactionId);
        out.writeString(account);
        out.writeString(state.name());
    }
}
