package ru.pelraro.data.entities;

import java.io.Serializable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A money transfer attached to a mail: the server's transaction id, the account that sent it and
 * where the app is with it.
 */
@DatabaseTable(tableName = "attach_money")
public class AttachMoney implements Serializable {
    private static final long serialVersionUID = 1L;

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
}
