/*
 * Stand-in web service: courses, lessons and feedback (course/, eva/).
 */
package webservice;

import static webservice.WebService.*;

class CourseApi {

    static void register(WebService ws) {
    }
}
