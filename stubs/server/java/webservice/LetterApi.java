/*
 * Stand-in web service: letters (letter/).
 */
package webservice;

import static webservice.WebService.*;

class LetterApi {

    static void register(WebService ws) {
    }
}
