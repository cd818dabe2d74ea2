package com.daltetra.dip.security.auth;

/**
 * What a user update changed.
 */
public class UserDiff {
}
