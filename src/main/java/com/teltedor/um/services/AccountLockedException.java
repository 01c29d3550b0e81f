package com.teltedor.um.services;

/**
 * The server has locked the user's account.
 */
public class AccountLockedException extends Exception {
}
