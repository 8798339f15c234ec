/*
 * Contract for turning an HttpCall response into a BaseRecord subtype.
 */
package com.hw.hanvonpentech;

import java.io.IOException;

public interface ResponseParser<T extends BaseRecord> {
    T parse(HttpCall response) throws IOException;
}
