package lorsanix.com.readupandroid.model.enums;

/**
 * How an account was created. getValue gives the int code sent as account_type when registering.
 */
public enum AccountType {
    READ_UP (0),
    FACEBOOK (1);

    private final int value;

    AccountType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
