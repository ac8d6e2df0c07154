/*
 * Event with no payload; its arrival alone is the signal.
 */
package com.dratevio.school.im.event

class SetCanTalkStatusEvent {}
