/*
 * Builds its groups exactly as EnrolledStudentsReport does, adding nothing.
 */
package org.elneno.reporting.learninggroups;

public class AssessmentReport extends EnrolledStudentsReport
{

}
