package org.elneno.store;

import org.openedit.data.BaseData;

/**
 * A kind of credit card the store takes ("creditcardtype" row: id, as orders name it in
 * "cardtype", and name).
 */
public class CreditCardType extends BaseData
{
}
