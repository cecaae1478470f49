package org.elneno.store;

import org.openedit.data.BaseData;

/**
 * A product of the store; class products list their classes in "classlist".
 */
public class Product extends BaseData
{
}
