/*
 * Stand-in web service: class topics (topic/).
 */
package webservice;

import static webservice.WebService.*;

class TopicApi {

    static void register(WebService ws) {
    }
}
