package com.pellatec.location.tracking.impl;

import com.pellatec.location.tracking.api.PassiveProvider;

/**
 * Passive provider implementation without behaviour of its own.
 */
public final class PassiveProviderImpl implements PassiveProvider {

}
