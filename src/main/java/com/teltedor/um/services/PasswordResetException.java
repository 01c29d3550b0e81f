package com.teltedor.um.services;

/**
 * The password was reset and must be changed before the user may go on.
 */
public class PasswordResetException extends Exception {
}
