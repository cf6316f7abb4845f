// Stand-in for Firebase Authentication's AuthResult: what a successful sign-in yields (nothing is read from it).
package com.google.firebase.auth;

public interface AuthResult {
}
