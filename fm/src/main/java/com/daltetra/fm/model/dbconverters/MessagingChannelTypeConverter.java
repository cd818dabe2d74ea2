/*
 * JPA converter for MessagingChannelType columns, delegating all mapping to the shared base
 * converter.
 */
package com.daltetra.fm.model.dbconverters;

import com.daltetra.fm.model.db.MessagingChannelType;

import jakarta.persistence.Converter;

@Converter
public class MessagingChannelTypeConverter extends AbstractEnumStringConverter<MessagingChannelType> {

    public MessagingChannelTypeConverter() {
		super(MessagingChannelType.class);
	}

}
