/*
 * Declares an empty public configuration type with no members.
 */
package com.telnenix;

public class Config {}
