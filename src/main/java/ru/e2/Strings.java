/*
 * Fixed Russian screen texts: the account top-up title, the call title and the notice that no call
 * is active.
 */
package ru.e2;

public class Strings {

    public static final String pay_title = "Пополнение счёта";
    public static final String call_title = "Вызов";
    public static final String incline = "Нет активного вызова";
}
