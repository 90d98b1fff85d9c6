/*
 * Declares an empty class with no members, state or behaviour.
 */
package co.rendania.translation.auth

class AuthDefaults
