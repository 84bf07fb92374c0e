package com.belritro.services.business;

/**
 * Base of the business services the platform loads.
 */
public class BusinessService {
}
