/*
 * Pairs a TokenType with the text it was read from. TokenType instances are created during static
 * initialization. Each constructor call registers the new type in one shared map, once under each
 * of its aliases. This lets fromName map a keyword spelling back to its type, and lets values
 * iterate the registered spellings. Types made by unnamed have no aliases, so fromName never
 * returns them.
 */
package com.rsa.cryptoj.cms;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A token.
 */
final class Token
{
	final TokenType type;
	final String value;
	
	private Token(TokenType type, String value)
	{
		this.type = type;
		this.value = value;
	}

	/**
	 * Token types, registered under their keyword spellings for lookup.
	 */
	static final class TokenType
	{
		/**
		 * This map must be declared before the constants because static initializers run in
		 * textual order; otherwise the constructor would call put on a null map.
		 */
		private static final Map byName = new HashMap();

		static final TokenType OPTIONAL = plain("OPTIONAL");
		static final TokenType DEFAULT = plain("DEFAULT");
		static final TokenType EXPLICIT = plain("EXPLICIT");
		static final TokenType IMPLICIT = plain("IMPLICIT");
		static final TokenType PRIVATE = plain("PRIVATE");
		static final TokenType APPLICATION = plain("APPLICATION");
		static final TokenType UNIVERSAL = plain("UNIVERSAL");
		
		/**
		 * The type's name and its lookup spelling differ here: fromName("::=") yields ASSIGN, and
		 * the name "ASSIGN" is not itself registered by this call.
		 */
		static final TokenType ASSIGN = aliased("ASSIGN", "::=");
		static final TokenType BEGIN_BLOCK = aliased("BEGIN BLOCK", "{");
		static final TokenType SEPARATOR = aliased("SEPERATOR", ",");
		static final TokenType END_BLOCK = aliased("END BLOCK", "}");
		static final TokenType BEGIN_TAG = aliased("BEGIN TAG", "[");
		static final TokenType END_TAG = aliased("END TAG", "]");
		
		/**
		 * PRIMITIVE is registered under every spelling from PrimitiveTokens.names(). If a spelling
		 * is already taken, HashMap.put replaces the earlier mapping, so the type registered last
		 * wins.
		 */
		static final TokenType PRIMITIVE = create("PRIMITIVE",
				PrimitiveTokens.names());
		
		static final TokenType CONTAINER = create("CONTAINER",
				ContainerTokens.names());
		
		/**
		 * The alias contains a space, so lookup only succeeds with the exact two-word string.
		 */
		static final TokenType SEQUENCE_OF = plain("SEQUENCE OF");
		static final TokenType SET_OF = plain("SET OF");

		/** Not a keyword. */
		static final TokenType NUMERIC = unnamed("NUMERIC");
		/** Not a keyword. */
		static final TokenType IDENTIFIER = unnamed("IDENTIFIER");
		
		final String name;
		final String[] aliases;
		
		private TokenType(String name, String[] aliases)
		{
			this.name = name;
			this.aliases = aliases;
			
			
			// A null alias array skips registration, which is how unnamed types stay out of the
			// lookup map.
			if(aliases != null)
			{
				for(int i = 0; i < aliases.length; ++i)
					byName.put(aliases[i], this);
			}
		}
		
		/**
		 * Creates a new token of this type.
		 */
		Token newToken(String value)
		{
			return new Token(this, value);
		}
		
		/**
		 * The iteration yields the alias strings, not TokenType objects, in HashMap order, which
		 * is unspecified.
		 */
		static Iterator values()
		{
			return byName.keySet().iterator();
		}
		
		/**
		 * Returns null for a spelling that no type registered.
		 */
		static TokenType fromName(String name)
		{
			return (TokenType)byName.get(name);
		}
		
		/**
		 * A plain type uses its name as its only alias, so it is found by its own name.
		 */
		private static TokenType plain(String name)
		{
			return aliased(name, name);
		}
		
		private static TokenType aliased(String name, String alias)
		{
			return create(name, new String[] { alias });
		}
		
		private static TokenType create(String name, String[] aliases)
		{
			return new TokenType(name, aliases);
		}
		/**
		 * Creates a type that is not available for lookup by name.
		 * This is appropriate for pseudo-tokens like IDENTIFIER which
		 * are associated with an identifier in the grammar.
		 */
		private static TokenType unnamed(String name)
		{
			return new TokenType(name, null);
		}
	}

}
