package com.rsa.cryptoj.cms;

/**
 * Splits ASN.1 source text into tokens.
 */
final class Tokenizer
{
	private final StringBuffer input;
	private StringBuffer token;
	private int pos = 0;
	private int mark = -1;
	private StringBuffer savedToken = null;
	

	Tokenizer(StringBuffer buf)
	{
		input = buf;
		token = new StringBuffer();
		skipWhitespaceAndComments();
		if(!hasMore())
			throw new CryptoJException (-1, "Can not tokenize empty buffer.");
	}
	
	void mark()
	{
		if(mark != -1)
			throw new CryptoJException(-1, "Can't mark twice");
		mark = pos;
		savedToken = token;
		token = new StringBuffer(savedToken.toString());
	}
	
	void reset()
	{
		if(mark == -1)
			throw new CryptoJException(-1, "Mark not set");
		pos = mark;
		mark = -1;
		token = savedToken;
		savedToken = null;
	}
	
	boolean hasMore()
	{
		return pos < input.length();
	}
	
	void clearToken()
	{
		token.setLength(0);
		skipWhitespaceAndComments();
	}

	/**
	 * Add the character at the current position to the current token.
	 * Any whitespace and comments that follow are skipped; if some were
	 * skipped, the position is left on a line feed written in their place.
	 * @return true if more input remains, false otherwise.
	 */
	boolean advance()
	{
		char ch = currentChar();
		++pos;
		if(skipWhitespaceAndComments())
		{
			// treat the skipped text as a single white space character.
			pos--;
			input.setCharAt(pos, '\n');
		}
		token.append(ch);
		return hasMore();
	}

	/**
	 * Add all non-delimiter characters to the current token.
	 */
	boolean skipToDelimiter()
	{
		while(hasMore() && !isDelimiter())
			if(!advance())
				break;
		return hasMore();
	}

	String getToken()
	{
		return token.toString().trim().replace('\n', ' ');
	}

	/**
	 * Count the number of line feeds up to the current position to
	 * determine the current 'line' being parsed.
	 */
	int countLines()
	{
		int count = 0;
		for(int i = 0; i < pos; ++i)
		{
			if(input.charAt(i) == '\n')
				++count;
		}
		return count;
	}

	private char currentChar()
	{
		return input.charAt(pos);
	}

	private boolean isWhitespaceAtPos()
	{
		return hasMore() && Character.isWhitespace(currentChar());
	}

	private boolean isCommentStart()
	{
		return hasMore() && currentChar() == '-' &&
			pos+1 < input.length() && input.charAt(pos+1) == '-';
	}

	private boolean isDelimiter()
	{
		return Character.isWhitespace(currentChar()) ||
			currentChar() == ':' ||
			currentChar() == '{' || currentChar() == '}' ||
			currentChar() == ',' ||
			currentChar() == '[' || currentChar() == ']';
	}

	private boolean skipWhitespace()
	{
		boolean rv = false;
		while(isWhitespaceAtPos())
		{
			++pos;
			rv = true;
		}
		return rv;
	}

	private void skipComment()
	{
		if(isCommentStart())
		{
			++pos;
			do
				++pos;
			while(hasMore() && currentChar() != '\n');
		}
	}

	private boolean skipWhitespaceAndComments()
	{
		boolean rv = false;
		while(isWhitespaceAtPos() || isCommentStart())
		{
			skipComment();
			rv |= skipWhitespace();
		}
		return rv;
	}
}
